// Stand-in for the maker's command-bar library com.norletor.commoncommandbar.ICommonCommandBarPackageListener: hears which app package is in front of the command bar.
package com.norletor.commoncommandbar;

public interface ICommonCommandBarPackageListener {
    void onCurrentPackageChanged(String currentPackageName);
}
