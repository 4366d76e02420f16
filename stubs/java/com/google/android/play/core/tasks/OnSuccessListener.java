// Stand-in for the Play Core OnSuccessListener (the Play Core library's own task type).
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
