/*
 * Describes an ID tone by its id and the first and latest iteration numbers heard. After
 * construction only the latest iteration can change. Duration comes from the latest iteration
 * alone, and calculateMillisecondsSinceToneStart returns that same value. The Parcel form stores
 * the id as a long, then both iterations as ints, in that order.
 */
package com.garmevel.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class GarmevelIDTone extends GarmevelTone implements Parcelable{
    private long toneId;
    private int startingIteration;
    private int lastIteration;

    public GarmevelIDTone(long toneId, int startingIteration, int lastIteration){
        this.toneId = toneId;
        this.startingIteration = startingIteration;
        this.lastIteration = lastIteration;
    }

    /**
     * This is the only mutator; startingIteration keeps its constructed value.
     */
    public void setLastIteration(int lastIteration) {
        this.lastIteration = lastIteration;
    }

    public int getStartingIteration() {
        return startingIteration;
    }

    public int getLastIteration() {
        return lastIteration;
    }

    public long getToneId() {
        return toneId;
    }

    /**
     * With lastIteration 2 this gives 3 * 2720 = 8160 ms, whatever startingIteration is.
     */
    public long calculateMillisecondsSinceToneStart(){
        return calculateToneDuration();
    }

    /**
     * @return the duration in ms up to the last iteration heard, at 2.72s per iteration.
     */
    @Override
    public long calculateToneDuration() {
        // Iteration 0 gives 2720 and iteration 1 gives 5440.
        return  (long)((lastIteration + 1)* 2.72 * 1000);
    }

    /** Parcelable implementation details. */

    public int describeContents() {
        return 0;
    }

    /**
     * Must read fields in the exact order writeToParcel writes them.
     */
    public GarmevelIDTone(Parcel in){
        this.toneId = in.readLong();
        this.startingIteration = in.readInt();
        this.lastIteration = in.readInt();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(toneId);
        dest.writeInt(startingIteration);
        dest.writeInt(lastIteration);
    }

    public static Parcelable.Creator<GarmevelIDTone> CREATOR = new Parcelable.Creator<GarmevelIDTone>() {
        @Override
        public GarmevelIDTone createFromParcel(Parcel in) {
            return new GarmevelIDTone(in);
        }

        @Override
        public GarmevelIDTone[] newArray(int size) {
            return new GarmevelIDTone[size];
        }
    };
}
