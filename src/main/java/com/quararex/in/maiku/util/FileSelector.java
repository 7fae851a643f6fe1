package com.quararex.in.maiku.util;

import android.app.Activity;

/**
 * Target of the file selector intent. The tablet editor finds it and shows FileSelectorFragment
 * in its place.
 */
public class FileSelector extends Activity {
}
