// Stand-in for IntelliJ's console Filter: finds hyperlinks and inlays in each console line.
package com.intellij.execution.filters;

import java.util.Collections;
import java.util.List;

public interface Filter {
    Result applyFilter(String line, int entireLength);

    class ResultItem {
        private final int highlightStartOffset;
        private final int highlightEndOffset;
        private final HyperlinkInfo hyperlinkInfo;

        public ResultItem(int highlightStartOffset, int highlightEndOffset, HyperlinkInfo hyperlinkInfo) {
            this.highlightStartOffset = highlightStartOffset;
            this.highlightEndOffset = highlightEndOffset;
            this.hyperlinkInfo = hyperlinkInfo;
        }

        public int getHighlightStartOffset() {
            return highlightStartOffset;
        }

        public int getHighlightEndOffset() {
            return highlightEndOffset;
        }

        public HyperlinkInfo getHyperlinkInfo() {
            return hyperlinkInfo;
        }
    }

    class Result extends ResultItem {
        private final List<ResultItem> resultItems;

        public Result(int highlightStartOffset, int highlightEndOffset, HyperlinkInfo hyperlinkInfo) {
            super(highlightStartOffset, highlightEndOffset, hyperlinkInfo);
            resultItems = null;
        }

        public Result(List<? extends ResultItem> resultItems) {
            super(0, 0, null);
            this.resultItems = List.copyOf(resultItems);
        }

        public List<ResultItem> getResultItems() {
            return resultItems == null ? Collections.singletonList(this) : resultItems;
        }
    }
}
