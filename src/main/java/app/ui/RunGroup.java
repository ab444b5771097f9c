package app.ui;

import androidx.constraintlayout.core.widgets.analyzer.DependencyNode;
import androidx.constraintlayout.core.widgets.analyzer.WidgetRun;
import androidx.constraintlayout.core.widgets.analyzer.hHJt0zuZGfekqJTavuyOCVNXWAGIl8cDwbAgZFXbAjBWiaeh8u;

import java.util.ArrayList;

/**
 * Starts with one WidgetRun. The runs list starts empty and this class does not fill it.
 */
public final class RunGroup {
    public WidgetRun run = null;
    public ArrayList<WidgetRun> runs = new ArrayList<>();

    public RunGroup(WidgetRun widgetRun) {
        this.run = widgetRun;
    }

    /**
     * Returns the largest position reachable from dependencyNode. Each linked node from another
     * run adds its own n8EMnIx...hO offset to position.
     */
    public final long computeMaxPosition(DependencyNode dependencyNode, long position) {
        WidgetRun widgetRun = dependencyNode.run;
        // A run of type hHJt0z...h8u ends the walk at the current position.
        if (widgetRun instanceof hHJt0zuZGfekqJTavuyOCVNXWAGIl8cDwbAgZFXbAjBWiaeh8u) {
            return position;
        }
        int size = dependencyNode.n8EMnIx1XgLMHkCCf0J0gZmuiqzABz7ZgUrMHIhj6W9mDb5cABbETuH6y6hO_6.size();
        long result = position;
        for (int i = 0; i < size; i++) {
            Attachable dependency = (Attachable) dependencyNode.n8EMnIx1XgLMHkCCf0J0gZmuiqzABz7ZgUrMHIhj6W9mDb5cABbETuH6y6hO_6.get(i);
            if (dependency instanceof DependencyNode) {
                DependencyNode node = (DependencyNode) dependency;
                // Nodes of the same run are handled below
                if (node.run != widgetRun) {
                    result = Math.max(result, computeMaxPosition(node, node.n8EMnIx1XgLMHkCCf0J0gZmuiqzABz7ZgUrMHIhj6W9mDb5cABbETuH6y6hO + position));
                }
            }
        }
        if (dependencyNode != widgetRun.n8EMnIx1XgLMHkCCf0J0gZmuiqzABz7ZgUrMHIhj6W9mDb5cABbETuH6y6hO_6) {
            return result;
        }
        // Only from the run's n8EMnIx...hO_6 node does the walk cross to bFnKpu...l_2. The
        // position shifts by vJVLeA...ZcD(): position 10 with a value of 30 gives 40. The result
        // is also bounded by 40 minus bFnKpu...l_2's offset.
        long shifted = position + widgetRun.vJVLeAKykDWKCYI7yg1By6ToTehO0hXVOZv2khtrBek2Ro9zMYzPquTs7ZcD();
        return Math.max(Math.max(result, computeMaxPosition(widgetRun.bFnKpuKAYnvpW0CDUZ3n2gpxTii7bsGtHy3rkMTH3FZqRYq4PylVNXv5Dkfl_2, shifted)), shifted - widgetRun.bFnKpuKAYnvpW0CDUZ3n2gpxTii7bsGtHy3rkMTH3FZqRYq4PylVNXv5Dkfl_2.n8EMnIx1XgLMHkCCf0J0gZmuiqzABz7ZgUrMHIhj6W9mDb5cABbETuH6y6hO);
    }

    /**
     * This mirrors computeMaxPosition and keeps the smallest position. It crosses from
     * bFnKpu...l_2 to n8EMnIx...hO_6 and subtracts vJVLeA...ZcD() instead: 40 minus 30 gives 10.
     */
    public final long computeMinPosition(DependencyNode dependencyNode, long position) {
        WidgetRun widgetRun = dependencyNode.run;
        if (widgetRun instanceof hHJt0zuZGfekqJTavuyOCVNXWAGIl8cDwbAgZFXbAjBWiaeh8u) {
            return position;
        }
        int size = dependencyNode.n8EMnIx1XgLMHkCCf0J0gZmuiqzABz7ZgUrMHIhj6W9mDb5cABbETuH6y6hO_6.size();
        long result = position;
        for (int i = 0; i < size; i++) {
            Attachable dependency = (Attachable) dependencyNode.n8EMnIx1XgLMHkCCf0J0gZmuiqzABz7ZgUrMHIhj6W9mDb5cABbETuH6y6hO_6.get(i);
            if (dependency instanceof DependencyNode) {
                DependencyNode node = (DependencyNode) dependency;
                // Nodes of the same run are handled below
                if (node.run != widgetRun) {
                    result = Math.min(result, computeMinPosition(node, node.n8EMnIx1XgLMHkCCf0J0gZmuiqzABz7ZgUrMHIhj6W9mDb5cABbETuH6y6hO + position));
                }
            }
        }
        if (dependencyNode != widgetRun.bFnKpuKAYnvpW0CDUZ3n2gpxTii7bsGtHy3rkMTH3FZqRYq4PylVNXv5Dkfl_2) {
            return result;
        }
        long shifted = position - widgetRun.vJVLeAKykDWKCYI7yg1By6ToTehO0hXVOZv2khtrBek2Ro9zMYzPquTs7ZcD();
        return Math.min(Math.min(result, computeMinPosition(widgetRun.n8EMnIx1XgLMHkCCf0J0gZmuiqzABz7ZgUrMHIhj6W9mDb5cABbETuH6y6hO_6, shifted)), shifted - widgetRun.n8EMnIx1XgLMHkCCf0J0gZmuiqzABz7ZgUrMHIhj6W9mDb5cABbETuH6y6hO_6.n8EMnIx1XgLMHkCCf0J0gZmuiqzABz7ZgUrMHIhj6W9mDb5cABbETuH6y6hO);
    }
}
