package app.ui.listener;

/** Told the id of the menu entry the user tapped. */
public interface MenuClickListener {
    void onItemClick(int itemId);
}
