/*
 * Keeps at most top entries with distinct ids and positive times in a LinkedList sorted by
 * ascending time. push finds an insertion point by scanning from the largest time down. Once the
 * list is full, push evicts the smallest entry, and it refuses newcomers whose time does not
 * exceed that entry. Each successful insertion bumps ver, read through updatedVer, and every
 * public method synchronizes on the instance.
 */
package com.teldatro.kernel.shared.topn;

import com.teldatro.kernel.shared.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class LinkedListTop implements TopN {

    private final int top;

    /**
     * Ascending by time; push places a new element before existing entries of equal time, so among
     * equal times the newest insertion comes first.
     */
    private final LinkedList<TopN.TopElement> topElementList;

    private long ver;

    public LinkedListTop(int top) {
        this.top = top;
        this.topElementList = new LinkedList<>();
    }

    @Override
    public synchronized boolean push(String id, long time) {
        if (time <= 0) {
            return false;
        }
        for (int i = topElementList.size() - 1; i >= 0; i--) {
            final TopN.TopElement element = topElementList.get(i);
            Comparable<?> elementId = element.getElementId();
            if (Util.compare2(id, elementId) == 0) {
                return false;
            }
        }
        // index of the last element that the new one goes after; -1 means before all
        int foundIndex = -1;
        for (int i = topElementList.size() - 1; i >= 0; --i) {
            final TopN.TopElement larger = topElementList.get(i);
            long maxTime = larger.getTime();
            // With times [10, 20, 30], pushing 35 stops here at i = 2 and goes after the last
            // entry. Pushing 25 fails this test at i = 2 but lies in (20, 30], so the next check
            // gives foundIndex 1.
            if (time > maxTime) {
                foundIndex = i;
                break;
            }
            long minTime = 0;
            if ((i - 1) >= 0) {
                minTime = topElementList.get(i - 1).getTime();
            }
            // At i = 0 the lower bound is 0, so any positive time not above the first entry yields
            // -1, meaning insert at the front.
            if (time <= larger.getTime() && time > minTime) {
                foundIndex = i - 1;
                break;
            }
        }
        TopElement topElement = new TopElement();
        topElement.setElementId(id);
        topElement.setTime(time);
        if (topElementList.size() == top) {
            if (foundIndex == -1) {
                return false;
            }
            if (foundIndex == topElementList.size() - 1) {
                topElementList.removeFirst();
                topElementList.offer(topElement);
                ver++;
            } else {
                // After removeFirst every index drops by one, so adding at foundIndex lands right
                // after the old element foundIndex; [10, 20, 30] with 25 becomes [20, 25, 30].
                topElementList.removeFirst();
                topElementList.add(foundIndex, topElement);
                ver++;
            }
        } else {
            if (foundIndex == -1) {
                topElementList.push(topElement);
                ver++;
            } else {
                topElementList.add(foundIndex + 1, topElement);
                ver++;
            }
        }
        return true;
    }

    @Override
    public synchronized boolean contains(String id) {
        for (int i = 0; i < topElementList.size(); i++) {
            TopN.TopElement topElement = topElementList.get(i);
            if (Util.compare2(topElement.getElementId(), id) == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized List<TopN.TopElement> top(int topSize) {
        final int fixedSize = Math.min(topSize, size());
        final List<TopN.TopElement> elementList = new ArrayList<>(fixedSize);
        for (int i = 0; i < fixedSize; i++) {
            elementList.add(topElementList.get(i));
        }
        return elementList;
    }

    @Override
    public synchronized long updatedVer() {
        return ver;
    }

    @Override
    public synchronized int size() {
        return topElementList.size();
    }
}
