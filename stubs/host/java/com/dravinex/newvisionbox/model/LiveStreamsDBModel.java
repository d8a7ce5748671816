// Host stand-in: the base app's live channel row; X() is its stream id.
package com.dravinex.newvisionbox.model;

public class LiveStreamsDBModel {
    private final String streamId;
    private final String name;

    public LiveStreamsDBModel(String streamId, String name) {
        this.streamId = streamId;
        this.name = name;
    }

    public String X() {
        return streamId;
    }

    @Override public String toString() {
        return name;
    }
}
