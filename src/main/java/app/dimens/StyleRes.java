package app.dimens;

/**
 * Style resource ids, one field per style under the same name.
 */
public final class StyleRes {
    /**
     * Names match the style resources exactly, case included. The ids can differ between builds.
     */
    public static final int AlertDialogCustom = R.style.AlertDialogCustom;
    public static final int myDialog = R.style.myDialog;
}
