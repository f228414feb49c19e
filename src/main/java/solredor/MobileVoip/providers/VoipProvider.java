package solredor.MobileVoip.providers;

/**
 * A locally known VoIP provider: its wxx product id (index), brand id (rank), product id (level)
 * and label (name).
 */
public class VoipProvider {

    private final int index;
    private final int rank;
    private final int level;
    private final String name;

    public VoipProvider(int index, int rank, int level, String name) {
        this.index = index;
        this.rank = rank;
        this.level = level;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public int getRank() {
        return rank;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }
}
