package com.quararex.in.maiku.util;

/**
 * The app being downloaded. The update check keeps its url and target path in
 * Inote.needUpdateAppURL and Inote.newAppPath, which MaikuDownloader reads.
 */
public class SoftWare {
}
