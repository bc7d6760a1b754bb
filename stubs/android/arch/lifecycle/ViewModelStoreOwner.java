package android.arch.lifecycle;

/**
 * Stand-in for the lifecycle library's ViewModelStoreOwner, which the registry does not serve at
 * the version the support library asks for: what has a ViewModelStore.
 */
public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
