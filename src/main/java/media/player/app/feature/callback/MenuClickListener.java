/*
 * Callback for a chosen menu entry; DialogUtils passes one-based positions.
 */
package media.player.app.feature.callback;

public interface MenuClickListener {
    void onMenuClick(int position);
}
