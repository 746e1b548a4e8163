// Replacement for the clean-window library's list of installed packages, read and written by its LoganSquare mapper.
package com.obtetix.lib.cw.utils;

import java.util.List;

public class CWPackagesInstalled {
    public List<String> packages;
}
