/*
 * Holds the text shown by ToolsFragment as LiveData, seeded with a fixed string when the model is
 * created.
 */
package com.melnovo.aplug.ui.tools;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ToolsViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public ToolsViewModel() {
        mText = new MutableLiveData<>();
        // setValue runs on the thread that creates the model, so observers get this string as soon
        // as they start.
        mText.setValue("This is tools fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
