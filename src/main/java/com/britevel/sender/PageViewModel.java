/*
 * Keeps a page index in LiveData; getIndex returns -1 until setIndex, which must run on the main
 * thread, sets one.
 */
package com.britevel.sender;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class PageViewModel extends ViewModel {

    private MutableLiveData<Integer> mIndex = new MutableLiveData<>();

    public void setIndex(int index) {
        mIndex.setValue(index);
    }

    public int getIndex() {
        return (mIndex == null || mIndex.getValue() == null) ? -1 : mIndex.getValue();
    }
}
