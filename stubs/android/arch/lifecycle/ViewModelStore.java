package android.arch.lifecycle;

import java.util.HashMap;

/**
 * Stand-in for the lifecycle library's ViewModelStore, which the registry does not serve at the
 * version the support library asks for: the ViewModels of one owner, cleared when it is gone.
 */
public class ViewModelStore {

    /**
     * No put here, unlike the library.
     */
    private final HashMap<String, ViewModel> viewModels = new HashMap<>();

    public final void clear() {
        for (ViewModel viewModel : viewModels.values()) {
            viewModel.onCleared();
        }
        viewModels.clear();
    }
}
