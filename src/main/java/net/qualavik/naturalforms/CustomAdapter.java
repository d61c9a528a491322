/*
 * String list adapter with fast-scroll sections by first letter. The constructor maps each
 * uppercased first letter to the index of its first option and keeps the sorted letters as the
 * section labels.
 */
package net.qualavik.naturalforms;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class CustomAdapter extends ArrayAdapter<String> implements SectionIndexer {
    private HashMap<String, Integer> alphaIndexer;
    private String[] sections;

    public CustomAdapter(Context context, int textViewResourceId, ArrayList<String> options) {
        super(context, textViewResourceId, options);
        alphaIndexer = new HashMap<String, Integer>();
        int size = options.size();
        for (int i = 0; i < size; i++) {
            // Each option needs at least one character for substring(0, 1); the first occurrence
            // of a letter wins, e.g. ["apple","Avocado","banana"] gives A→0 and B→2.
            String letter = options.get(i).substring(0, 1).toUpperCase();
            if (!alphaIndexer.containsKey(letter)) {
                alphaIndexer.put(letter, i);
            }
        }
        Set<String> sectionLetters = alphaIndexer.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    @Override
    public int getPositionForSection(int section) {
        // Negative sections and indexes past the end both give position 0; the out-of-range case
        // is caught and printed.
        int position = 0;
        try {
            if (section >= 0) {
                position = alphaIndexer.get(sections[section]);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return position;
    }

    @Override
    public String[] getSections() {
        return sections;
    }

    @Override
    public int getSectionForPosition(int position) {
        // always reports the first letter section
        return 1;
    }
}
