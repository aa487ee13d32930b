/*
 * Builds once, at construction, a list of up to 50 positions in a Profile whose rank flags mark
 * them as neither hidden nor group headers. getItem wraps each stored position as a
 * JourneyListModel, using the owner's filter time. Flag filtering applies only while the profile
 * is locked; when it is unlocked, every position from 0 up to 50 is kept.
 */
package de.talnolor.framework;

import de.talnolor.handle.Profile;

class FilteredIndex {
    final SearchResultLoader owner;
    private Profile source;
    private int[] indices;
    private int count;

    public FilteredIndex(SearchResultLoader owner, Profile source) {
        this.owner = owner;
        this.count = 0;
        this.source = source;
        // The array is sized to min(level, 50), which matches the cap of 50 that buildIndex places
        // on count.
        this.indices = new int[Math.min(source.getLevel(), 50)];
        this.buildIndex();
    }

    /**
     * Hidden means the profile is locked and neither bit 32768 nor bit 512 is set. For example,
     * flags 512 stays visible while flags 0 is hidden.
     */
    private boolean isHidden(int flags) {
        return this.source.isLocked() && (flags & 32768) != 32768 && (flags & 512) != 512;
    }

    /**
     * Bit 16 overrides bits 8 and 1024. For example, flags 24 (16+8) is not a header, but flags 8
     * is.
     */
    private boolean isGroupHeader(int flags) {
        boolean header = false;
        if (!this.source.isLocked()) {
            header = false;
        } else if ((flags & 16) == 16) {
            header = false;
        } else if ((flags & 8) == 8) {
            header = true;
        } else if ((flags & 1024) == 1024) {
            header = true;
        }

        return header;
    }

    // Collects the positions of at most 50 entries that are neither hidden nor group headers.
    private void buildIndex() {
        if(source != null) {
            for (int i = 0; i < source.getLevel() && this.count < 50; ++i) {
                int flags = this.source.getRank(i);
                boolean skip;
                if (!this.isHidden(flags) && !this.isGroupHeader(flags)) {
                    skip = false;
                } else {
                    skip = true;
                }

                if (!skip) {
                    this.indices[this.count++] = i;
                }
            }
        }

    }

    public int size() {
        return this.count;
    }

    /**
     * Positions at or beyond count yield null; a negative position throws
     * ArrayIndexOutOfBoundsException.
     */
    public JourneyListModel getItem(int position) {
        JourneyListModel item;
        if (position >= this.count) {
            item = null;
        } else {
            item = new JourneyListModel(this.source, this.indices[position], this.owner.settings.getFilterTime());
        }

        return item;
    }
}
