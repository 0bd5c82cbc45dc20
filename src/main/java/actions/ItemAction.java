package actions;

/**
 * What a swipe on a list row does: removes the swiped row.
 */
public interface ItemAction {
    void removeSwipedItem();
}
