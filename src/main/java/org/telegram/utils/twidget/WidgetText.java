/*
 * Holds the positioned text runs of a frame for selection. parse converts each JSON run from dp to
 * device pixels and measures it with the matching device font. getText joins the runs back into
 * one string.
 */
package org.telegram.utils.twidget;

import android.graphics.Paint;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.function.Function;

/**
 * The selectable text of a frame: runs [{"t":text,"f":font,"x":x,"y":baseline}] in dp, turned
 * into device px and measured with the device fonts.
 */
public final class WidgetText {

    /**
     * One run in device pixels; width is measured with the device font and is not multiplied by
     * density.
     */
    public static final class Run {
        public final String text;
        public final float x, baseline, width;

        Run(String text, float x, float baseline, float width) {
            this.text = text;
            this.x = x;
            this.baseline = baseline;
            this.width = width;
        }
    }

    public final ArrayList<Run> runs = new ArrayList<>();

    /**
     * A missing field or an unknown font id throws, so one bad run fails the whole parse; for x of
     * 12.5 dp at density 2, x becomes 25 px.
     */
    static WidgetText parse(String runsJson, Function<Integer, Paint> deviceFonts, float density) throws Exception {
        JSONArray array = new JSONArray(runsJson);
        WidgetText result = new WidgetText();
        for (int i = 0; i < array.length(); i++) {
            JSONObject run = array.getJSONObject(i);
            Paint font = deviceFonts.apply(run.getInt("f"));
            if (font == null) throw new IllegalArgumentException("Unknown font " + run.getInt("f"));
            String text = run.getString("t");
            result.runs.add(new Run(text, (float) run.getDouble("x") * density, (float) run.getDouble("y") * density, font.measureText(text)));
        }
        return result;
    }

    /** The runs' text, a line break between runs on different baselines. */
    public String getText() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < runs.size(); i++) {
            // Runs are joined in list order: a changed baseline adds a line break and an equal one
            // adds a space, with the floats compared exactly.
            if (i > 0) out.append(runs.get(i).baseline != runs.get(i - 1).baseline ? "\n" : " ");
            out.append(runs.get(i).text);
        }
        return out.toString();
    }
}
