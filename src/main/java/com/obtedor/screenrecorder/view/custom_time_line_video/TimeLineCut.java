/*
 * Declares an empty public class with no fields or methods.
 */
package com.obtedor.screenrecorder.view.custom_time_line_video;

public class TimeLineCut {
}
