package solvovio.apps.annotation;

/*
 * Reports whether any dialog is showing.
 */
interface DialogStateSource {

    /*
     * dialogShowing
     * -------------
     * Returns true iff any dialogs are active.
     */
    boolean dialogShowing();
}
