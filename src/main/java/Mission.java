/**
 * The mission of the level: the one played now and the number done.
 */
final class Mission {

    static Mission current;
    static int progress;

    /**
     * Missions done in the level; the HUD shows one mark for each.
     */
    static int getCount() {
        return progress;
    }
}
