/*
 * Runs a paired blackjack simulation in which a textbook profile and an always-split,
 * always-double profile each play 30 consecutive hands from their own pointer into the same
 * shuffled 312-card shoe. This repeats for 5,000 sessions in each of two seeded cohorts.
 * sixDeckShoe builds and shuffles the shoe, and auditShoe checks its composition. playRound deals
 * and settles one hand starting at a given pointer and returns the pointer where the next hand
 * must begin. paired threads both pointers hand by hand and tallies bankrolls, outcomes and
 * pointer divergence into PairStats, which main turns into report texts, hashes with SHA-256 and
 * writes to files. The shoe array is only read; each profile's position lives solely in its own
 * int pointer.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * Deterministic Blackjack Phase 2.02: Continuous Six-Deck Behavioural Divergence Validation.
 *
 * Augmentation: both controllers start from the identical deterministic six-deck shoe. The
 * shoe is not reset between hands. A decision that changes hand consumption moves that
 * profile's pointer, so later hands may diverge. Profile A is textbook. Profile B is the
 * frozen non-textbook Maximum Aggression comparator from Phase 1.29: split every pair and
 * double every first decision when legal, then use ordinary textbook continuation. Neither
 * profile receives remaining-composition or count information.
 *
 * Execution: single-thread, deterministic seeds and SHA-256 replay fingerprint.
 */
public final class DeterministicBlackjackPhase202 {

    /**
     * Sessions per cohort, so each cohort accumulates 5,000 * 30 = 150,000 hand starts in
     * totalStarts.
     */
    static final int SESSIONS = 5_000;
    /**
     * Hands per session; the shoe is never reshuffled inside a session, so all 30 hands for a
     * profile must fit in 312 cards or draw throws.
     */
    static final int HANDS = 30;
    /**
     * 6 decks * 4 suits * 13 ranks = 312; auditShoe rejects any array of another length.
     */
    static final int SHOE_SIZE = 312;
    /**
     * Both profiles start each session here, and sessions are classed positive, negative or even
     * against this value.
     */
    static final double START_BANK = 100.0;
    /**
     * Every hand starts at one unit; a double makes it two and a split adds a second one-unit
     * hand.
     */
    static final double BASE_WAGER = 1.0;
    /**
     * Base seeds only; session i of a cohort shuffles with base + i * 1_000_003 via sessionSeed.
     */
    static final long PRIMARY_SEED = 202_001L;
    static final long HOLDOUT_SEED = 202_101L;

    /**
     * Splitting is not an Action; playRound decides it once, before any Action is requested.
     */
    enum Action { HIT, STAND, DOUBLE }
    enum Profile { TEXTBOOK, NON_TEXTBOOK_AGGRESSION }

    /**
     * Cards are stored as point values 2-11, with an ace held as 11 until total demotes it.
     */
    static final class Hand {
        final ArrayList<Integer> cards = new ArrayList<>();
        /**
         * Counts every ace as 11, then takes 10 off per ace while over 21; [11, 11, 9] sums to 31
         * and becomes 21 after one ace is demoted.
         */
        int total() { int s = 0, aces = 0; for (int c : cards) { s += c; if (c == 11) aces++; } while (s > 21 && aces-- > 0) s -= 10; return s; }
        /**
         * Soft means an ace still counts 11 after total has demoted the aces it must, so total is
         * above the sum with every ace as 1: [11, 6] totals 17 and is soft, [11, 11, 5] totals 17
         * with one ace at 11 and is soft, while [11, 6, 10] sums 27, totals 17 and is hard.
         */
        boolean soft() { int low = 0; for (int c : cards) low += c == 11 ? 1 : c; return total() > low; }
        boolean bust() { return total() > 21; }
        /**
         * Any two-card 21 qualifies, split hands included; playRound uses naturalEligible to
         * decide whether it is paid as a natural.
         */
        boolean blackjack() { return cards.size() == 2 && total() == 21; }
        String show() { return cards + " (" + total() + (soft() ? ", soft" : "") + ")"; }
    }

    /**
     * Result of one dealt hand, including splits; the win, loss and push flags come from the sign
     * of net, so a split hand that wins one half and loses the other counts as a push.
     */
    static final class Round { double net; int endPointer; int doubles; int splits; boolean win,loss,push; String trace; }
    /**
     * Per-profile session tallies; firstDivergenceHand stays -1 until both pointers first differ
     * after a hand.
     */
    static final class Session { double endBank; int endPointer; int maxPointer; int wins, losses, pushes, doubles, splits; int firstDivergenceHand=-1; long samePointerHandStarts; String trace; }
    /**
     * Aggregate tallies filled by runPaired, with replay text limited to six examples.
     */
    static final class Stats {
        long sessions; double endBankSum, netSum; long positive, negative, breakEven;
        long wins, losses, pushes, doubles, splits;
        long profileHigher, profileLower, profileTie;
        long divergenceSessions, firstDivergenceHandSum, samePointerHandStarts, totalHandStarts;
        long finalPointerSame, finalPointerTextbookAhead, finalPointerAggressionAhead;
        long absFinalPointerDiffSum, textbookCardsConsumed, aggressionCardsConsumed;
        int maxTextbookPointer, maxAggressionPointer;
        StringBuilder examples = new StringBuilder(); int examplesShown;
    }

    /**
     * The multiplier is long, so the product is computed in long; base 202_001 with session 2
     * gives 202_001 + 2_000_006 = 2_202_007.
     */
    static long sessionSeed(long base, int session) { return base + session * 1_000_003L; }

    /** Deterministic six-deck inventory, cards 2-9 plus 10 and ace values. */
    static int[] sixDeckShoe(long seed) {
        // Ranks 1..13 map as ace to 11, 2-9 to face value and 10-13 to 10, so each deck holds 4
        // aces, 16 ten-value cards and 4 of each 2-9.
        int[] s = new int[SHOE_SIZE]; int k = 0;
        for (int deck = 0; deck < 6; deck++) for (int suit = 0; suit < 4; suit++) for (int r = 1; r <= 13; r++) s[k++] = r == 1 ? 11 : Math.min(r, 10);
        Random rng = new Random(seed);
        // Fisher-Yates shuffle from the last index down, with j drawn from 0..i; java.util.Random
        // gives the same sequence for the same seed, so every session's order is reproducible.
        for (int i = s.length - 1; i > 0; i--) { int j = rng.nextInt(i + 1); int t = s[i]; s[i] = s[j]; s[j] = t; }
        return s;
    }

    /**
     * Checks the exact six-deck inventory: 24 aces, 96 ten-value cards and 24 of each rank 2-9;
     * any other value fails at once. A shuffle only permutes, so this confirms the construction in
     * sixDeckShoe.
     */
    static boolean auditShoe(int[] s) {
        if (s.length != SHOE_SIZE) return false;
        int aces = 0, tens = 0; int[] c = new int[10];
        // Any value outside 2-11 makes the audit fail immediately.
        for (int x : s) { if (x == 11) aces++; else if (x == 10) tens++; else if (x>=2 && x<=9) c[x]++; else return false; }
        if (aces != 24 || tens != 96) return false;
        for (int r=2; r<=9; r++) if (c[r] != 24) return false; return true;
    }

    /**
     * The pointer is a one-element array so each draw advances the caller's position. Running past
     * the end throws instead of wrapping or reshuffling.
     */
    static int draw(int[] shoe, int[] ptr) {
        if (ptr[0] >= shoe.length) throw new IllegalStateException("Shoe exhausted before 30-hand session completed at pointer " + ptr[0]);
        return shoe[ptr[0]++];
    }

    /** Textbook baseline. DAS is assumed; surrender is absent. */
    static Action textbook(Hand h, int up, boolean first) {
        int t = h.total(); boolean soft = h.soft();
        if (soft) {
            if (t >= 19) return Action.STAND;
            // Soft 18 doubles against 3-6 on the first decision, hits against 9, 10 or ace, and
            // otherwise stands. This includes 3-6 after a hit, where doubling is no longer
            // allowed.
            if (t == 18) return first && up>=3 && up<=6 ? Action.DOUBLE : up >= 9 ? Action.HIT : Action.STAND;
            if (t == 17) return first && up>=3 && up<=6 ? Action.DOUBLE : Action.HIT;
            if (t == 15 || t == 16) return first && up>=4 && up<=6 ? Action.DOUBLE : Action.HIT;
            if (t == 13 || t == 14) return first && up>=5 && up<=6 ? Action.DOUBLE : Action.HIT;
            return Action.HIT;
        }
        // Hard totals of 8 or less fall through every test to the final HIT.
        if (t >= 17) return Action.STAND;
        if (t >= 13) return up>=2 && up<=6 ? Action.STAND : Action.HIT;
        if (t == 12) return up>=4 && up<=6 ? Action.STAND : Action.HIT;
        // Hard 11 doubles against every upcard except an ace; a later 11 after a hit just hits.
        if (t == 11) return first && up != 11 ? Action.DOUBLE : Action.HIT;
        if (t == 10) return first && up <= 9 ? Action.DOUBLE : Action.HIT;
        if (t == 9) return first && up >= 3 && up <= 6 ? Action.DOUBLE : Action.HIT;
        return Action.HIT;
    }

    /** Textbook DAS split rules. Maximum Aggression intentionally uses all pairs. */
    static boolean textbookSplit(int pairCard, int up) {
        // pairCard is a point value, so any two ten-value cards count as a pair of 10s and are
        // never split. For example, 9s split against an 8 but stand against a 7, 10 or ace.
        if (pairCard == 11 || pairCard == 8) return true; if (pairCard == 10 || pairCard == 5) return false;
        if (pairCard == 9) return up != 7 && up != 10 && up != 11; if (pairCard == 7) return up>=2 && up<=7; if (pairCard == 6) return up>=2 && up<=6;
        if (pairCard == 4) return up==5 || up==6; if (pairCard == 3 || pairCard == 2) return up>=2 && up<=7; return false;
    }

    /**
     * Plays one hand from startPointer, consuming cards in table order, and reports the pointer
     * after the last card so the caller can start the next hand there. The shoe itself is never
     * modified.
     */
    static Round playRound(int[] shoe, int startPointer, Profile profile, boolean trace) {
        int[] ptr = {startPointer}; Hand p = new Hand(), d = new Hand();
        // Deal order: player, dealer, player, dealer.
        p.cards.add(draw(shoe, ptr)); d.cards.add(draw(shoe, ptr));
        p.cards.add(draw(shoe, ptr)); d.cards.add(draw(shoe, ptr));
        // intValue avoids comparing the boxed Integer references and compares the card values
        // instead.
        boolean pair = p.cards.get(0).intValue() == p.cards.get(1).intValue();
        boolean aggr = profile == Profile.NON_TEXTBOOK_AGGRESSION;
        // The aggression profile splits any pair regardless of upcard. Only the initial two cards
        // are tested, so a split hand is never split again.
        boolean doSplit = pair && (aggr || textbookSplit(p.cards.get(0), d.cards.get(0)));

        ArrayList<Hand> hs = new ArrayList<>(); ArrayList<Double> bets = new ArrayList<>(); ArrayList<Boolean> naturalEligible = new ArrayList<>();
        Round r = new Round();
        if (doSplit) {
            // Each split hand gets its second card immediately, hand a before hand b, before any
            // playing decision is made.
            r.splits = 1; Hand a = new Hand(), b = new Hand(); a.cards.add(p.cards.get(0)); b.cards.add(p.cards.get(1));
            a.cards.add(draw(shoe, ptr)); b.cards.add(draw(shoe, ptr)); hs.add(a); hs.add(b);
            // Split hands are marked ineligible for natural payouts, so a two-card 21 after a
            // split is settled like an ordinary 21.
            bets.add(BASE_WAGER); bets.add(BASE_WAGER); naturalEligible.add(false); naturalEligible.add(false);
        } else { hs.add(p); bets.add(BASE_WAGER); naturalEligible.add(true); }

        StringBuilder actions = new StringBuilder();
        for (int i=0; i<hs.size(); i++) {
            Hand h = hs.get(i);
            boolean first = true;
            // A player two-card 21 or a dealer blackjack ends play for this hand before any
            // decision, which also means a dealer blackjack takes no further player cards.
            if (h.blackjack() || d.blackjack()) continue;
            while (!h.bust()) {
                // Under aggression the first pass always returns DOUBLE, and the DOUBLE branch
                // breaks. Each aggressive hand that reaches the loop therefore takes exactly one
                // extra card, even on hard 20.
                Action a = aggr && first ? Action.DOUBLE : textbook(h, d.cards.get(0), first);
                // textbook returns DOUBLE only when first is true, so a DOUBLE can never arrive
                // here after a hit.
                if (a == Action.DOUBLE && first) {
                    bets.set(i, bets.get(i) * 2.0); r.doubles++; h.cards.add(draw(shoe, ptr)); actions.append("DOUBLE "); break;
                }
                if (a == Action.STAND) { actions.append("STAND "); break; }
                // Clearing first after a hit stops any later decision on this hand from doubling.
                h.cards.add(draw(shoe, ptr)); first = false; actions.append("HIT ");
            }
        }
        // The dealer draws only if at least one player hand is still alive. When every hand has
        // busted, the dealer's cards stay undrawn, and this changes where the next hand starts.
        boolean anyPlayerAlive = false; for (Hand h : hs) if (!h.bust()) anyPlayerAlive = true;
        // The dealer stands on every total of 17 or more, soft 17 included, because only total is
        // compared.
        if (anyPlayerAlive && !d.blackjack()) while (d.total() < 17) d.cards.add(draw(shoe, ptr));
        StringBuilder outcome = new StringBuilder();
        for (int i=0; i<hs.size(); i++) {
            Hand h = hs.get(i); double wager = bets.get(i), delta;
            // Naturals are settled first for unsplit hands: a natural against a non-blackjack
            // dealer pays 1.5, so a wager of 1 nets +1.5. A dealer blackjack costs an unsplit
            // non-natural hand its wager.
            if (naturalEligible.get(i) && h.blackjack() && !d.blackjack()) delta = wager * 1.5; else if (naturalEligible.get(i) && d.blackjack() && !h.blackjack()) delta = -wager; else if (naturalEligible.get(i) && h.blackjack() && d.blackjack()) delta = 0;
            else if (h.bust()) delta = -wager; else if (d.bust() || h.total() > d.total()) delta = wager; else if (h.total() < d.total()) delta = -wager; else delta = 0;
            r.net += delta; outcome.append(delta > 0 ? "WIN" : delta < 0 ? "LOSS" : "PUSH").append(i + 1 < hs.size() ? "/" : "");
        }
        // Net sums all split hands. For example, a doubled win of +2 and a plain loss of -1 give
        // +1, which counts as a win.
        r.win = r.net > 0; r.loss = r.net < 0; r.push = r.net == 0; r.endPointer = ptr[0];
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale, so the trace
        // text, and any hash built from it, stays the same across machines.
        if (trace) r.trace = "startPtr=" + startPointer + " | player=" + p.show() + " | dealerUp=" + d.cards.get(0) + " | " + (doSplit ? "SPLIT " : "") + actions.toString().trim() + " | outcome=" + outcome + " | net=" + String.format(Locale.ROOT, "%+.1f", r.net) + " | endPtr=" + r.endPointer;
        return r;
    }

    /**
     * Plays one profile alone for HANDS hands from card 0, passing each round's endPointer into
     * the next round and accumulating the bankroll.
     */
    static Session runSession(int[] shoe, Profile profile, boolean trace) {
        int ptr = 0; double bank = START_BANK; Session s = new Session(); StringBuilder sb = new StringBuilder();
        if (trace) sb.append(profile).append("\n");
        for (int h = 1; h <= HANDS; h++) {
            Round r = playRound(shoe, ptr, profile, trace); ptr = r.endPointer; bank += r.net; s.maxPointer = Math.max(s.maxPointer, ptr);
            if (r.win) s.wins++; else if (r.loss) s.losses++; else s.pushes++; s.doubles += r.doubles; s.splits += r.splits;
            if (trace) sb.append(String.format(Locale.ROOT, "HAND %02d | %s | bank %.1f%n", h, r.trace, bank));
        }
        s.endBank = bank; s.endPointer = ptr; s.trace = sb.toString(); return s;
    }

    /**
     * Same paired loop as paired, but it fills Stats, mirrors per-profile tallies into two Session
     * objects and keeps replays while fewer than six are stored and the session index is below 3.
     */
    static void runPaired(long base, Stats stats, String label) {
        for (int i=0; i<SESSIONS; i++) {
            int[] shoe = sixDeckShoe(sessionSeed(base, i)); if (!auditShoe(shoe)) throw new IllegalStateException("Inventory audit failed");
            int pt = 0, pa = 0; double bt = START_BANK, ba = START_BANK; Session st = new Session(), sa = new Session();
            StringBuilder traceText = new StringBuilder(); boolean diverged = false;
            for (int hand=1; hand <= HANDS; hand++) {
                // Counted before either hand is played, so it records whether both profiles start
                // this hand at the same card.
                stats.totalHandStarts++; if (pt == pa) { stats.samePointerHandStarts++; st.samePointerHandStarts++; sa.samePointerHandStarts++; }
                // Both calls read the same shoe array but from separate pointers, so one profile's
                // consumption never affects the other's position.
                Round rt = playRound(shoe, pt, Profile.TEXTBOOK, stats.examplesShown < 6); Round ra = playRound(shoe, pa, Profile.NON_TEXTBOOK_AGGRESSION, stats.examplesShown < 6);
                pt = rt.endPointer; pa = ra.endPointer; bt += rt.net; ba += ra.net;
                if (rt.win) st.wins++; else if (rt.loss) st.losses++; else st.pushes++; st.doubles += rt.doubles; st.splits += rt.splits;
                if (ra.win) sa.wins++; else if (ra.loss) sa.losses++; else sa.pushes++; sa.doubles += ra.doubles; sa.splits += ra.splits;
                // Records the first hand after which the pointers differ. If on hand 1 the
                // textbook profile stands on two cards while the aggressive one doubles, the end
                // pointers differ by one, and divergence is hand 1.
                if (!diverged && pt != pa) { diverged = true; st.firstDivergenceHand = hand; sa.firstDivergenceHand = hand; }
                if (stats.examplesShown < 6 && i < 3) traceText.append(String.format(Locale.ROOT, "HAND %02d | T: %s | bank %.1f%n        | A: %s | bank %.1f%n", hand, rt.trace, bt, ra.trace, ba));
            }
            st.endBank = bt; st.endPointer = pt; st.maxPointer = pt; sa.endBank = ba; sa.endPointer = pa; sa.maxPointer = pa;
            stats.sessions++; stats.endBankSum += bt; stats.netSum += bt - START_BANK;
            if (bt > START_BANK) stats.positive++; else if (bt < START_BANK) stats.negative++; else stats.breakEven++;
            stats.wins += st.wins; stats.losses += st.losses; stats.pushes += st.pushes; stats.doubles += st.doubles; stats.splits += st.splits;
            // The paired comparison is made on end bankrolls, not on round counts.
            if (bt > ba) stats.profileHigher++; else if (bt < ba) stats.profileLower++; else stats.profileTie++;
            if (diverged) { stats.divergenceSessions++; stats.firstDivergenceHandSum += st.firstDivergenceHand; }
            if (pt == pa) stats.finalPointerSame++; else if (pt > pa) stats.finalPointerTextbookAhead++; else stats.finalPointerAggressionAhead++;
            stats.absFinalPointerDiffSum += Math.abs(pt - pa); stats.textbookCardsConsumed += pt; stats.aggressionCardsConsumed += pa;
            stats.maxTextbookPointer = Math.max(stats.maxTextbookPointer, pt); stats.maxAggressionPointer = Math.max(stats.maxAggressionPointer, pa);
            if (stats.examplesShown < 6 && i < 3) {
                stats.examplesShown++; stats.examples.append("EXAMPLE ").append(stats.examplesShown).append(" — ").append(label).append(" session ").append(i + 1).append('\n');
                stats.examples.append(traceText).append("FINAL | textbook ").append(String.format(Locale.ROOT, "%.1f", bt)).append(" at pointer ").append(pt).append(" | aggression ").append(String.format(Locale.ROOT, "%.1f", ba)).append(" at pointer ").append(pa).append("\n\n");
            }
        }
    }

    /**
     * Cohort totals for both profiles, filled by paired and read by append, report and findings.
     */
    static final class PairStats {
        long sessions;
        long tPositive, tNegative, tEven, aPositive, aNegative, aEven, tHigher, aHigher, tie;
        double tEnd, aEnd;
        long tWins, tLosses, tPushes, aWins, aLosses, aPushes, tDoubles, aDoubles, tSplits, aSplits;
        long diverged, firstDivSum;
        long sameStart, totalStarts;
        long finalSame, tAhead, aAhead, absDiff, tCards, aCards;
        int maxT, maxA;
        StringBuilder examples = new StringBuilder();
        int examplesShown;
    }

    /**
     * Runs one cohort: each session reshuffles a fresh audited shoe and resets both pointers to 0
     * and both bankrolls to START_BANK. It then advances both profiles through HANDS hands side by
     * side.
     */
    static PairStats paired(long base, String label) {
        PairStats s = new PairStats();
        for (int session=0; session<SESSIONS; session++) {
            int[] shoe = sixDeckShoe(sessionSeed(base, session));
            if (!auditShoe(shoe)) throw new IllegalStateException("Inventory audit failed");
            int pt = 0, pn = 0; double bt = START_BANK, bn = START_BANK; boolean diverged=false; int firstDiv=0;
            // Per-session counters are kept locally and added to the cohort totals only after the
            // session completes.
            long tw=0,tl=0,tp=0,aw=0,al=0,ap=0,td=0,ad=0,ts=0,as=0;
            StringBuilder traceText=new StringBuilder();
            for (int hand=1; hand<=HANDS; hand++) {
                // Compares start pointers before play, giving the share of hands both profiles
                // begin at the same card.
                s.totalStarts++; if (pt==pn) s.sameStart++;
                // Replays are captured only for sessions 0 and 1. Each cohort has its own
                // PairStats, so each contributes at most two examples.
                boolean capture = s.examplesShown < 4 && session < 2;
                Round rt = playRound(shoe, pt, Profile.TEXTBOOK, capture);
                Round rn = playRound(shoe, pn, Profile.NON_TEXTBOOK_AGGRESSION, capture);
                pt=rt.endPointer; pn=rn.endPointer; bt += rt.net; bn += rn.net;
                if (rt.win) tw++; else if(rt.loss) tl++; else tp++;
                if (rn.win) aw++; else if(rn.loss) al++; else ap++;
                td+=rt.doubles; ad+=rn.doubles; ts+=rt.splits; as+=rn.splits;
                // Only the first differing hand is kept; the pointers may realign later, and that
                // does not reset it.
                if (!diverged && pt!=pn) { diverged=true; firstDiv=hand; }
                if (capture) traceText.append(String.format(Locale.ROOT, "HAND %02d%n  T %s | bank %.1f%n  N %s | bank %.1f%n", hand, rt.trace, bt, rn.trace, bn));
            }
            // draw already throws before reading past card 312, so reaching this line means both
            // profiles stayed within the shoe.
            if (pt>SHOE_SIZE || pn>SHOE_SIZE) throw new IllegalStateException("Shoe exhausted");
            s.sessions++; s.tEnd += bt; s.aEnd += bn; s.tWins+=tw; s.tLosses+=tl; s.tPushes+=tp; s.aWins+=aw; s.aLosses+=al; s.aPushes+=ap;
            s.tDoubles+=td; s.aDoubles+=ad; s.tSplits+=ts; s.aSplits+=as;
            if (bt>START_BANK) s.tPositive++; else if(bt<START_BANK) s.tNegative++; else s.tEven++;
            if (bn>START_BANK) s.aPositive++; else if(bn<START_BANK) s.aNegative++; else s.aEven++;
            // All amounts are multiples of 0.5, which doubles represent exactly, so equal
            // bankrolls here are a true tie.
            if (bt>bn) s.tHigher++; else if(bn>bt) s.aHigher++; else s.tie++;
            if (diverged){ s.diverged++; s.firstDivSum+=firstDiv; }
            if (pt==pn) s.finalSame++; else if(pt>pn) s.tAhead++; else s.aAhead++;
            // Final pointers equal the cards each profile consumed, since both started at 0.
            s.absDiff += Math.abs(pt-pn); s.tCards += pt; s.aCards += pn; s.maxT=Math.max(s.maxT,pt); s.maxA=Math.max(s.maxA,pn);
            // examplesShown rises once per captured session, which limits replays to sessions 0
            // and 1.
            if (s.examplesShown<4 && session<2) { s.examplesShown++; s.examples.append("EXAMPLE ").append(s.examplesShown).append(" — ").append(label).append(" session ").append(session+1).append('\n').append(traceText).append("FINAL textbook=").append(String.format(Locale.ROOT,"%.1f",bt)).append(", non-textbook=").append(String.format(Locale.ROOT,"%.1f",bn)).append(", pointers=").append(pt).append('/').append(pn).append("\n\n"); }
        }
        return s;
    }

    /**
     * Returns 0.00% when n is zero instead of dividing; 123 of 5,000 gives 2.46%.
     */
    static String pct(long x, long n){ return String.format(Locale.ROOT, "%.2f%%", n==0?0.0:100.0*x/n); }
    /**
     * Also guards n of zero, which matters for the mean first divergence when no session diverged.
     */
    static String avg(double x,long n){ return String.format(Locale.ROOT, "%.3f", n==0?0.0:x/n); }
    static void append(StringBuilder b,String title,PairStats x){ b.append(title).append('\n');
        b.append("Sessions per profile: ").append(x.sessions).append("; hands per session: ").append(HANDS).append('\n');
        b.append("Average ending bankroll — Textbook / Non-textbook: ").append(avg(x.tEnd,x.sessions)).append(" / ").append(avg(x.aEnd,x.sessions)).append(" units\n");
        // Mean net is total end bankroll minus sessions * 100, divided by sessions; end totals of
        // 499,000 over 5,000 sessions give -0.200.
        b.append("Average 30-hand net — Textbook / Non-textbook: ").append(avg(x.tEnd-x.sessions*START_BANK,x.sessions)).append(" / ").append(avg(x.aEnd-x.sessions*START_BANK,x.sessions)).append(" units\n");
        b.append("Positive sessions — Textbook / Non-textbook: ").append(x.tPositive).append(" (").append(pct(x.tPositive,x.sessions)).append(") / ").append(x.aPositive).append(" (").append(pct(x.aPositive,x.sessions)).append(")\n");
        b.append("Negative sessions — Textbook / Non-textbook: ").append(x.tNegative).append(" (").append(pct(x.tNegative,x.sessions)).append(") / ").append(x.aNegative).append(" (").append(pct(x.aNegative,x.sessions)).append(")\n");
        b.append("Paired session winner — Textbook higher / Non-textbook higher / tie: ").append(x.tHigher).append(" (").append(pct(x.tHigher,x.sessions)).append(") / ").append(x.aHigher).append(" (").append(pct(x.aHigher,x.sessions)).append(") / ").append(x.tie).append(" (").append(pct(x.tie,x.sessions)).append(")\n");
        b.append("Round outcomes T win/loss/push: ").append(x.tWins).append('/').append(x.tLosses).append('/').append(x.tPushes).append("; N: ").append(x.aWins).append('/').append(x.aLosses).append('/').append(x.aPushes).append('\n');
        b.append("Doubles T/N: ").append(x.tDoubles).append('/').append(x.aDoubles).append("; splits T/N: ").append(x.tSplits).append('/').append(x.aSplits).append('\n');
        b.append("Sessions in which shoe pointers diverged: ").append(x.diverged).append(" (").append(pct(x.diverged,x.sessions)).append(")\n");
        b.append("Mean first divergence hand, among diverged sessions: ").append(avg(x.firstDivSum,x.diverged)).append('\n');
        b.append("Hand starts at identical shoe pointer: ").append(x.sameStart).append('/').append(x.totalStarts).append(" = ").append(pct(x.sameStart,x.totalStarts)).append('\n');
        b.append("Final pointer same / textbook consumed more / non-textbook consumed more: ").append(x.finalSame).append(" / ").append(x.tAhead).append(" / ").append(x.aAhead).append('\n');
        b.append("Mean absolute final pointer gap: ").append(avg(x.absDiff,x.sessions)).append(" cards\n");
        b.append("Mean cards consumed in 30 hands — T/N: ").append(avg(x.tCards,x.sessions)).append(" / ").append(avg(x.aCards,x.sessions)).append('\n');
        b.append("Maximum cards consumed in any session — T/N: ").append(x.maxT).append(" / ").append(x.maxA).append(" (shoe size ").append(SHOE_SIZE).append(")\n\n");
    }

    /**
     * Builds the full results text: fixed design sections, then the primary and holdout blocks
     * from append.
     */
    static String report(PairStats p,PairStats h){
        StringBuilder b=new StringBuilder(); b.append("PHASE 2.02 RESULTS — CONTINUOUS SIX-DECK BEHAVIOURAL DIVERGENCE VALIDATION\n\n");
        b.append("RESEARCH QUESTION\n-----------------\nWhen a textbook controller and a frozen non-textbook aggressive controller begin with the identical finite six-deck shoe, do their different decisions create cumulative shoe-position divergence across a 30-hand session, and does textbook play retain a bankroll advantage?\n\n");
        b.append("DESIGN\n------\nEach session constructs one exact deterministically shuffled six-deck shoe. Both profiles start at card 0 of that identical shoe, with 100 units and the same flat 1-unit wager. The shoe is not reset between hands. The textbook controller uses the established basic-strategy decision logic. The non-textbook comparator is the archived Phase 1.29 Maximum Aggression decision policy: split every pair when legal and double every first decision when legal, then use ordinary textbook continuation after the first decision. Neither profile receives remaining-shoe composition or count information.\n\n");
        b.append("WHY THIS DIFFERS FROM PHASE 2.01\n--------------------------------\nPhase 2.01 reset the shoe for every independent counterfactual hand. Phase 2.02 allows one decision to change the pointer for the next hand; that new hand can then change later consumption again. The experiment therefore tests propagation of behavioural divergence through a finite inventory.\n\n");
        append(b,"PRIMARY COHORT",p); append(b,"INDEPENDENT HOLDOUT",h);
        b.append("INTERPRETATION SAFEGUARDS\n-------------------------\n1. The non-textbook profile is deliberately fixed before observing Phase 2.02 results. It is not adapted to the new shoe.\n2. Flat equal wagering removes progressive betting and walk-away policy as confounders.\n3. A session in which one profile finishes ahead does not establish a guaranteed strategy; this is a deterministic paired simulation.\n4. Once pointers diverge, later hands are intentionally no longer identical. That is the phenomenon under test, not a failure of control: both profiles began from the identical physical shoe and their own prior decisions caused the divergence.\n5. No card-counting inference is permitted. Any finite-shoe effect arises mechanically from depletion and behavioural consumption only.\n");
        return b.toString();
    }

    static String findings(PairStats p,PairStats h){
        // Mean per-session bankroll gap, textbook minus non-textbook; sessions equals SESSIONS
        // after paired, so this divides by 5,000.
        double deltaP=(p.tEnd-p.aEnd)/p.sessions, deltaH=(h.tEnd-h.aEnd)/h.sessions;
        return "PHASE 2.02 — FINDINGS SUMMARY\n\n"+
               "Phase 2.02 is the continuous-session companion to Phase 2.01. Both controllers began each session from the same exact 312-card shoe, but the shoe was no longer reset after every hand.\n\n"+
               "PRIMARY: textbook average ending bankroll "+avg(p.tEnd,p.sessions)+" vs non-textbook "+avg(p.aEnd,p.sessions)+"; paired mean advantage "+String.format(Locale.ROOT,"%+.3f",deltaP)+" units. Textbook finished above the non-textbook profile in "+pct(p.tHigher,p.sessions)+" of paired sessions; non-textbook finished above textbook in "+pct(p.aHigher,p.sessions)+". Shoe pointers diverged in "+pct(p.diverged,p.sessions)+" of sessions, with the first divergence occurring on average at hand "+avg(p.firstDivSum,p.diverged)+".\n\n"+
               "HOLDOUT: textbook average ending bankroll "+avg(h.tEnd,h.sessions)+" vs non-textbook "+avg(h.aEnd,h.sessions)+"; paired mean advantage "+String.format(Locale.ROOT,"%+.3f",deltaH)+" units. Textbook finished above non-textbook in "+pct(h.tHigher,h.sessions)+" and non-textbook above textbook in "+pct(h.aHigher,h.sessions)+". Pointer divergence occurred in "+pct(h.diverged,h.sessions)+" of sessions.\n\n"+
               "The principal scientific question is whether the direction and scale of the textbook advantage replicate in holdout while cumulative pointer divergence is widespread. If they do, the finite-shoe extension supports the view that the earlier behavioural finding was not dependent on hand-by-hand reset. If they do not, the discrepancy identifies continuous depletion as an important boundary condition.\n";
    }

    /**
     * Fixed explanatory text that does not depend on any results.
     */
    static String layman(){
 return "PHASE 2.02 — LAYMAN EXPLANATION\n\n"+
 "Imagine two players are each given a copy of the same shuffled six-deck shoe. They start at exactly the same first card. One follows textbook decisions. The other follows a fixed aggressive non-textbook personality taken from the earlier research.\n\n"+
 "In Phase 2.01 we reset the shoe whenever we compared a different decision. Phase 2.02 does not. If one player hits, splits or doubles and therefore uses more cards, that player begins the next hand at a different place in their copy of the shoe. From then on, later hands can differ even though the two copies originally had exactly the same order.\n\n"+
 "This is intentional. It lets us test whether behavioural differences propagate through a real finite inventory. Neither player knows which cards remain, and both use the same flat wager, so the experiment is not testing card counting or betting systems.\n";
    }

    /**
     * Hex-encodes the SHA-256 digest at two lowercase digits per byte, giving a 64-character
     * string.
     */
    static String hash(String s) throws Exception { byte[] d=MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)); StringBuilder b=new StringBuilder(); for(byte x:d)b.append(String.format("%02x",x)); return b.toString(); }
    /**
     * Files.writeString by default creates or truncates the named file in the working directory.
     */
    static void write(String name,String s) throws Exception { Files.writeString(Path.of(name),s,StandardCharsets.UTF_8); }

    /**
     * Runs the primary cohort and then the holdout cohort, builds all report texts from their
     * stats, and writes the output files.
     */
    public static void main(String[] args) throws Exception {
        // Sanity-checks the shoe construction once on a fixed seed before any cohort runs.
        if (!auditShoe(sixDeckShoe(1L))) throw new IllegalStateException("Initial inventory audit failed");
        PairStats primary=paired(PRIMARY_SEED,"PRIMARY");
        PairStats holdout=paired(HOLDOUT_SEED,"HOLDOUT");
        String results=report(primary,holdout), findingText=findings(primary,holdout), replayText="PHASE 2.02 — REPRESENTATIVE CONTINUOUS-SHOE REPLAYS\n\n"+primary.examples+holdout.examples, laymanText=layman();
        // The fingerprint covers the results, findings and replay texts joined by newlines. The
        // layman and README texts are excluded, so editing them leaves it unchanged.
        String fingerprint=hash(results+"\n"+findingText+"\n"+replayText);
        write("Phase_2_02_Results.txt",results); write("Phase_2_02_Findings_Summary.txt",findingText); write("Phase_2_02_Representative_Replays.txt",replayText); write("Phase_2_02_Layman_Explanation.txt",laymanText);
        write("Phase_2_02_README.txt","DETERMINISTIC BLACKJACK PHASE 2.02 PACKAGE\n\nBegin with Phase_2_02_Layman_Explanation.txt, then Phase_2_02_Findings_Summary.txt and Phase_2_02_Results.txt.\n\nThis is a short validation extension. It preserves a frozen textbook controller and the archived Phase 1.29 Maximum Aggression decision policy while replacing hand-reset replay with continuous use of an exact deterministic six-deck shoe.\n");
        write("Phase_2_02_Replay_Verification.txt","PHASE 2.02 DETERMINISTIC REPLAY VERIFICATION\n\nPrimary seed: "+PRIMARY_SEED+"\nHoldout seed: "+HOLDOUT_SEED+"\nSessions per cohort: "+SESSIONS+"\nHands per session: "+HANDS+"\nEvidence SHA-256: "+fingerprint+"\nA second complete execution must reproduce this exact fingerprint.\n");
        System.out.print(results+"\n"+findingText+"\nPHASE 2.02 REPLAY FINGERPRINT: "+fingerprint+"\n");
    }
}
