/*
 * Models one chapter read from an ID3 chapter frame: a start and end time in milliseconds, and a
 * title taken from its text subframes. Chapters sort by start time and can tell whether a playback
 * position falls inside them. The nested DiffUtil callback lets list adapters match chapters by
 * start time and compare their contents.
 */
package com.obnomex.audio.media;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.google.android.exoplayer2.metadata.id3.ChapterFrame;
import com.google.android.exoplayer2.metadata.id3.Id3Frame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PodcastChapter implements Comparable<PodcastChapter> {

    private long startTime;
    private long endTime;
    /**
     * Stays empty when the frame has no TIT2 text subframe.
     */
    private String title = "";

    public PodcastChapter(ChapterFrame frame){
        this.startTime = frame.startTimeMs;
        this.endTime = frame.endTimeMs;
        for(int i = 0; i < frame.getSubFrameCount(); i++){
            Id3Frame id3 = frame.getSubFrame(i);
            if(id3 instanceof TextInformationFrame){
                TextInformationFrame textFrame = (TextInformationFrame)id3;
                // If several TIT2 subframes exist, the last one wins.
                if(textFrame.id.equals("TIT2")){
                    title = textFrame.value;
                }
            }
        }
    }

    public long getDuration(){
        return endTime - startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Splits the start time into hours, minutes and seconds, e.g. 3725000 ms gives 01:02:05.
     * Leftover milliseconds are dropped, and hours are not wrapped at 24.
     */
    public String getStartTimeString(){
        final long HOURS = TimeUnit.MILLISECONDS.toHours(startTime);
        final long HOURS_IN_MILLIS = TimeUnit.HOURS.toMillis(HOURS);
        final long MINUTES = TimeUnit.MILLISECONDS.toMinutes(startTime - HOURS_IN_MILLIS);
        final long MINUTES_IN_MILLIS = TimeUnit.MINUTES.toMillis(MINUTES);
        final long SECONDS = TimeUnit.MILLISECONDS.toSeconds(startTime - HOURS_IN_MILLIS - MINUTES_IN_MILLIS);

        return String.format(Locale.getDefault(), "%02d:%02d:%02d", HOURS, MINUTES, SECONDS);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Half-open range: a position equal to the end time lies outside this chapter.
     */
    public boolean isInRange(long posMillis){
        return posMillis >= startTime && posMillis < endTime;
    }

    /**
     * Only shortens the chapter; a later end time is ignored.
     */
    public void updateEndTime(long newEndTime){
        if(newEndTime < this.endTime){
            this.endTime = newEndTime;
        }
    }

    @Override
    public int compareTo(PodcastChapter chapter) {
        // Orders by ascending start time, using the difference of the two starts.
        return (int)(this.startTime - chapter.startTime);
    }
    public static class ItemDiffCallback extends DiffUtil.ItemCallback<PodcastChapter> {

        @Override
        public boolean areItemsTheSame(@NonNull PodcastChapter oldItem, @NonNull PodcastChapter newItem) {
            // The start time serves as the chapter identity.
            return oldItem.getStartTime()  == newItem.getStartTime();
        }

        @Override
        public boolean areContentsTheSame(@NonNull PodcastChapter oldItem, @NonNull PodcastChapter newItem) {
            return oldItem.getStartTime() == newItem.getStartTime() && oldItem.getEndTime() == newItem.getEndTime() && oldItem.getTitle().equals(newItem.getTitle());
        }
    }
}
