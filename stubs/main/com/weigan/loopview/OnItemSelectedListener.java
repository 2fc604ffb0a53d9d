// Stand-in for the wheel picker library com.weigan:loopview (no version is served here): a small
// working replacement with only what the app calls.
package com.weigan.loopview;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
