/*
 * Tests of the paired blackjack simulation: main as a user runs it, runSession, runPaired against
 * paired, and the rules they rest on. Surefire runs them in target/, so main's files land there.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.Test;

class DeterministicBlackjackPhase202Test {

    static String runMain() throws Exception {
        PrintStream out = System.out; ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try { DeterministicBlackjackPhase202.main(new String[0]); } finally { System.setOut(out); }
        String printed = buf.toString(StandardCharsets.UTF_8), tag = "PHASE 2.02 REPLAY FINGERPRINT: ";
        return printed.substring(printed.indexOf(tag) + tag.length()).trim();
    }

    static String read(String name) throws Exception { return Files.readString(Path.of(name), StandardCharsets.UTF_8); }

    /**
     * Each artifact is checked by name first, so the assertion message identifies which file is
     * missing. The fingerprint must equal the lowercase SHA-256 hex of exactly three files:
     * Results, Findings_Summary and Representative_Replays, in that order, joined by single
     * newlines.
     */
    @Test void mainWritesSixFilesWhoseFingerprintReplays() throws Exception {
        String fingerprint = runMain();
        for (String f : List.of("Results", "Findings_Summary", "Representative_Replays", "Layman_Explanation", "README", "Replay_Verification"))
            assertTrue(Files.exists(Path.of("Phase_2_02_" + f + ".txt")), f);
        // Reordering these reads or changing the separator changes the hash, so this line must
        // follow whatever order main uses when it hashes the evidence.
        String evidence = read("Phase_2_02_Results.txt") + "\n" + read("Phase_2_02_Findings_Summary.txt") + "\n" + read("Phase_2_02_Representative_Replays.txt");
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(evidence.getBytes(StandardCharsets.UTF_8)));
        assertEquals(sha, fingerprint);
        // The trailing newline in the expected text means the verification file must put the full
        // hash at the end of its own line.
        assertTrue(read("Phase_2_02_Replay_Verification.txt").contains("Evidence SHA-256: " + sha + "\n"));
        // A second run overwrites the six files and must print the same fingerprint, which shows
        // the output depends only on the fixed seeds.
        assertEquals(fingerprint, runMain());
    }

    @Test void runSessionPlaysThirtyHandsPerProfile() {
        // One shoe, built from session index 0 of the primary seed, is reused unchanged for every
        // profile, so the profiles can be compared on identical cards.
        int[] shoe = DeterministicBlackjackPhase202.sixDeckShoe(DeterministicBlackjackPhase202.sessionSeed(DeterministicBlackjackPhase202.PRIMARY_SEED, 0));
        for (DeterministicBlackjackPhase202.Profile profile : DeterministicBlackjackPhase202.Profile.values()) {
            DeterministicBlackjackPhase202.Session s = DeterministicBlackjackPhase202.runSession(shoe, profile, true);
            // Every one of the thirty hands must be counted as exactly one of win, loss or push.
            assertEquals(30, s.wins + s.losses + s.pushes);
            String[] lines = s.trace.split("\n");
            // The trace starts with the profile name, and thirty more lines follow it, one for
            // each hand.
            assertEquals(profile.toString(), lines[0]); assertEquals(31, lines.length);
            // The session must draw at least one card and never move the pointer past the end of
            // the shoe.
            assertTrue(s.endPointer > 0 && s.endPointer <= DeterministicBlackjackPhase202.SHOE_SIZE);
        }
    }

    /**
     * runPaired adds its totals to a mutable Stats, while paired returns a new PairStats. Both run
     * on the same seed and label, so every counter must match.
     */
    @Test void runPairedAgreesWithPaired() {
        DeterministicBlackjackPhase202.Stats s = new DeterministicBlackjackPhase202.Stats();
        DeterministicBlackjackPhase202.runPaired(DeterministicBlackjackPhase202.PRIMARY_SEED, s, "PRIMARY");
        DeterministicBlackjackPhase202.PairStats p = DeterministicBlackjackPhase202.paired(DeterministicBlackjackPhase202.PRIMARY_SEED, "PRIMARY");
        assertEquals(p.tEnd, s.endBankSum);
        // The two arrays are compared by position, so a new counter has to be added at the same
        // index on both sides. Note that aHigher pairs with profileLower.
        assertArrayEquals(new long[] {p.sessions, p.tWins, p.tLosses, p.tPushes, p.tHigher, p.aHigher, p.tie, p.diverged, p.firstDivSum, p.sameStart, p.totalStarts, p.finalSame, p.tAhead, p.aAhead, p.tCards, p.aCards},
            new long[] {s.sessions, s.wins, s.losses, s.pushes, s.profileHigher, s.profileLower, s.profileTie, s.divergenceSessions, s.firstDivergenceHandSum, s.samePointerHandStarts, s.totalHandStarts, s.finalPointerSame, s.finalPointerTextbookAhead, s.finalPointerAggressionAhead, s.textbookCardsConsumed, s.aggressionCardsConsumed});
    }

    @Test void shoeAuditAndDraw() {
        int[] shoe = DeterministicBlackjackPhase202.sixDeckShoe(7L);
        assertTrue(DeterministicBlackjackPhase202.auditShoe(shoe));
        assertFalse(DeterministicBlackjackPhase202.auditShoe(Arrays.copyOf(shoe, 311)));
        // Changing the first card to 1 must fail the audit, because an ace is stored as 11 in this
        // shoe.
        int[] one = shoe.clone(); one[0] = 1; assertFalse(DeterministicBlackjackPhase202.auditShoe(one));
        // Turning the first nine into a ten keeps the length and every value legal but changes the
        // rank counts, so the audit must check the composition of the shoe. The loop has no bound
        // and depends on six decks containing nines.
        int[] nine = shoe.clone(); for (int i = 0; ; i++) if (nine[i] == 9) { nine[i] = 10; break; }
        assertFalse(DeterministicBlackjackPhase202.auditShoe(nine));
        // The pointer is passed in a one-element array; at 312 no cards remain, so the draw
        // throws.
        assertThrows(IllegalStateException.class, () -> DeterministicBlackjackPhase202.draw(shoe, new int[] {312}));
    }

    static DeterministicBlackjackPhase202.Hand hand(int... cards) {
        // The helper adds cards straight to the list, with 11 for an ace and 10 for a ten-valued
        // card.
        DeterministicBlackjackPhase202.Hand h = new DeterministicBlackjackPhase202.Hand(); for (int c : cards) h.cards.add(c); return h;
    }

    @Test void handTotalsAndChartTurns() {
        // Two aces and a nine count 11+11+9=31, and one ace drops to 1 to give 21. Three cards are
        // not a blackjack.
        assertEquals(21, hand(11, 11, 9).total()); assertFalse(hand(11, 11, 9).blackjack());
        DeterministicBlackjackPhase202.Action HIT = DeterministicBlackjackPhase202.Action.HIT, STAND = DeterministicBlackjackPhase202.Action.STAND;
        // Hard 12 hits against a dealer 3 but stands against a 4.
        assertEquals(HIT, DeterministicBlackjackPhase202.textbook(hand(10, 2), 3, true));
        assertEquals(STAND, DeterministicBlackjackPhase202.textbook(hand(10, 2), 4, true));
        assertEquals(HIT, DeterministicBlackjackPhase202.textbook(hand(6, 5), 11, true));
        assertEquals(HIT, DeterministicBlackjackPhase202.textbook(hand(11, 7), 9, true));
        assertEquals(STAND, DeterministicBlackjackPhase202.textbook(hand(11, 7), 7, true));
        // A pair of nines is split against an 8 but not against a 7.
        assertFalse(DeterministicBlackjackPhase202.textbookSplit(9, 7)); assertTrue(DeterministicBlackjackPhase202.textbookSplit(9, 8));
    }

    @Test void softWhileAnAceStillCountsEleven() {
        assertTrue(hand(11, 6).soft()); assertFalse(hand(11, 6, 10).soft());
        // Ace, ace, five counts 11+1+5=17 and stays soft. Adding a ten instead forces both aces to
        // 1, giving a hard 12.
        assertTrue(hand(11, 11, 5).soft()); assertFalse(hand(11, 11, 10).soft());
        // Ace, five, ace is soft 17 whichever position the ace is in, and it hits against a 10.
        assertEquals(DeterministicBlackjackPhase202.Action.HIT, DeterministicBlackjackPhase202.textbook(hand(11, 5, 11), 10, false));
    }

    static DeterministicBlackjackPhase202.Round play(DeterministicBlackjackPhase202.Profile profile, int... shoe) {
        return DeterministicBlackjackPhase202.playRound(shoe, 0, profile, true);
    }

    // Hand-built shoes deal player, dealer, player, dealer, then draws; each holds exactly the cards
    // the round must take, so one card too many throws, except the bust shoe, whose last two cards
    // are the dealer draws it must not make.
    @Test void playRoundSettlesHandBuiltShoes() {
        DeterministicBlackjackPhase202.Profile T = DeterministicBlackjackPhase202.Profile.TEXTBOOK;
        // The player gets 11 and 10, a blackjack, against the dealer's 9 and 8, which pays 1.5.
        assertEquals(1.5, play(T, 11, 9, 10, 8).net);
        DeterministicBlackjackPhase202.Round dealerNatural = play(T, 10, 11, 6, 10);
        // The player's 10 and 6 lose to the dealer's ace and ten with no draws, so the pointer
        // stops at 4.
        assertEquals(-1.0, dealerNatural.net); assertEquals(4, dealerNatural.endPointer);
        DeterministicBlackjackPhase202.Round bust = play(T, 10, 10, 6, 6, 10, 5, 5);
        assertEquals(-1.0, bust.net); assertEquals(5, bust.endPointer);
        // Split aces against a soft 18: hand a [11, 5] hits a 2 and pushes, hand b [11, 10] wins +1.
        DeterministicBlackjackPhase202.Round split = play(T, 11, 7, 11, 11, 5, 10, 2);
        assertEquals(1.0, split.net); assertEquals(1, split.splits); assertTrue(split.trace.contains("outcome=PUSH/WIN"));
        // Eleven doubles against a dealer 16 and draws a 10 for 21. The dealer then draws a 10 and
        // busts at 26, so the doubled stake wins +2.
        DeterministicBlackjackPhase202.Round doubled = play(T, 6, 6, 5, 10, 10, 10);
        assertEquals(2.0, doubled.net); assertEquals(1, doubled.doubles); assertEquals(6, doubled.endPointer);
        DeterministicBlackjackPhase202.Round aggressive = play(DeterministicBlackjackPhase202.Profile.NON_TEXTBOOK_AGGRESSION, 10, 9, 10, 8, 10, 10, 2, 2);
        // Two doubles show that the opening tens became two hands, and each doubled hand loses
        // twice the unit stake.
        assertEquals(-4.0, aggressive.net); assertEquals(2, aggressive.doubles);
    }

    @Test void pctAndAvgWithNoSamples() {
        // With a zero denominator, both helpers return zero in their usual format instead of
        // dividing by zero.
        assertEquals("0.00%", DeterministicBlackjackPhase202.pct(3, 0));
        assertEquals("0.000", DeterministicBlackjackPhase202.avg(3.0, 0));
    }
}
