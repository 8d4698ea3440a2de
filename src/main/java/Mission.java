/**
 * The mission of the level: the one played now and the number done.
 */
final class Mission {

    static Mission current;
    static int progress;

    /**
     * Missions under way, the items in GameScreen's mission slots; the HUD shows one mark for
     * each, and the timer while there is one.
     */
    static int getCount() {
        int count = 0;
        for (int i = 0; i < GameScreen.entities.length; i++) {
            if (GameScreen.entities[i] != null) {
                count++;
            }
        }
        return count;
    }
}
