package android.arch.lifecycle;

/**
 * Stand-in for the lifecycle library's ViewModel, which the registry does not serve at the version
 * the support library asks for: data of a screen, told when it is no longer used.
 */
public abstract class ViewModel {

    protected void onCleared() {
    }
}
