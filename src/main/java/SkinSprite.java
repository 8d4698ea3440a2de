import javax.microedition.lcdui.Graphics;

/**
 * A sheet whose frames are split into groups (frameGroups), each of which can be drawn from a
 * sheet of its skin set instead: the hero's skins. Group g runs from frame groupStarts[g] up to
 * groupStarts[g + 1]; skinSets[g][skinSelection[g]] is the skin worn for it, drawn in palette
 * skinVariants[g].
 */
public class SkinSprite extends TextRenderer {

    TextRenderer[][] skinSets;

    int skinSetCount;

    byte[] skinSelection;

    byte[] skinVariants;

    int[] groupStarts;

    /**
     * Draws frame from the selected skin of its group, as the same frame of the group counted
     * from the group's first; a group with no skin loaded is drawn from this sheet.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        int group = frameGroups[frame];
        if (skinSets != null && group < skinSetCount) {
            TextRenderer[] set = skinSets[group];
            int selected = skinSelection[group];
            if (selected < set.length && set[selected] != null) {
                TextRenderer skin = set[selected];
                skin.setPalette(skinVariants[group]);
                skin.drawFrame(g, frame - groupStarts[group], x, y, flags);
                return;
            }
        }
        super.drawFrame(g, frame, x, y, flags);
    }
}
