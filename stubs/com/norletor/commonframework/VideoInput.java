// Stand-in for the board's com.norletor.commonframework.VideoInput: one of the display's video inputs, named by its id.
package com.norletor.commonframework;

public final class VideoInput {
    static final String IQ = "iQ";

    private final String id;

    VideoInput(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VideoInput && ((VideoInput) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
