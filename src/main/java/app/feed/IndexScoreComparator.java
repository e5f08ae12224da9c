package app.feed;

import java.util.Comparator;

/** Orders indices by their score in the array, highest first. */
public final class IndexScoreComparator implements Comparator<Integer> {
    public final double[] scores;

    public IndexScoreComparator(double[] scores) { this.scores = scores; }

    /**
     * Comparing b to a gives descending order. Double.compare ranks NaN highest, so NaN scores
     * come first.
     */
    @Override public int compare(Integer a, Integer b) { return Double.compare(scores[b], scores[a]); }
}
