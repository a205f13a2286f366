/*
 * Builds three lookup tables that turn the ordinal of a ViewerProcessingStage, PhysicalDirection
 * or MarsView.InitialReference.Type constant into a fixed case number starting at 1. The numbers
 * depend only on the constant named, not on its position in the enum, so reordering an enum does
 * not change them. Each table has one slot per constant of its enum, and any slot not set holds 0.
 * Every assignment runs once, in the static initializer, before any table is read.
 */
package jp.welvimex.android.mars.core;

class MarsView$10 {

    /**
     * Sized from values().length, so every ordinal of the enum is a valid index.
     */
    static final int[] $SwitchMap$jp$welvimex$android$mars$core$ViewerProcessingStage = new int[ViewerProcessingStage.values().length];
    /**
     * Assigned in the static block after the stage table is filled; the PhysicalDirection
     * numbering starts again at 1.
     */
    static final int[] $SwitchMap$jp$welvimex$android$mars$core$PhysicalDirection;
    static final int[] $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type;

    static  {
        // If a constant named here does not exist at run time, NoSuchFieldError is caught and its
        // slot stays 0, so the other entries are still set.
        try {
            $SwitchMap$jp$welvimex$android$mars$core$ViewerProcessingStage[ViewerProcessingStage.BLANK.ordinal()] = 1;
        }
        catch (NoSuchFieldError _ex) { }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$ViewerProcessingStage[ViewerProcessingStage.LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError _ex) { }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$ViewerProcessingStage[ViewerProcessingStage.FORMATTING.ordinal()] = 3;
        }
        catch (NoSuchFieldError _ex) { }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$ViewerProcessingStage[ViewerProcessingStage.INTERNAL_BUSY.ordinal()] = 4;
        }
        catch (NoSuchFieldError _ex) { }
        $SwitchMap$jp$welvimex$android$mars$core$PhysicalDirection = new int[PhysicalDirection.values().length];
        try {
            $SwitchMap$jp$welvimex$android$mars$core$PhysicalDirection[PhysicalDirection.UP.ordinal()] = 1;
        }
        catch (NoSuchFieldError _ex) { }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$PhysicalDirection[PhysicalDirection.DOWN.ordinal()] = 2;
        }
        catch (NoSuchFieldError _ex) { }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$PhysicalDirection[PhysicalDirection.LEFT.ordinal()] = 3;
        }
        catch (NoSuchFieldError _ex) { }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$PhysicalDirection[PhysicalDirection.RIGHT.ordinal()] = 4;
        }
        catch (NoSuchFieldError _ex) { }
        // Five entries: UNSPECIFIED through CSS_SELECTOR map to 1 through 5.
        $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type = new int[MarsView.InitialReference.Type.values().length];
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type[MarsView.InitialReference.Type.UNSPECIFIED.ordinal()] = 1;
        }
        catch (NoSuchFieldError _ex) { }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type[MarsView.InitialReference.Type.CFI.ordinal()] = 2;
        }
        catch (NoSuchFieldError _ex) { }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type[MarsView.InitialReference.Type.ACS_POSITION.ordinal()] = 3;
        }
        catch (NoSuchFieldError _ex) { }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type[MarsView.InitialReference.Type.CHAR_INDEX.ordinal()] = 4;
        }
        catch (NoSuchFieldError _ex) { }
        try {
            $SwitchMap$jp$welvimex$android$mars$core$MarsView$InitialReference$Type[MarsView.InitialReference.Type.CSS_SELECTOR.ordinal()] = 5;
        }
        catch (NoSuchFieldError _ex) { }
    }
}
