/*
 * Checks how DVRConfig.parsingCoinfigHTML turns a DVR's config table into ConfigOption entries,
 * and what it returns for replies that are not a whole table. Each test writes its rows with
 * row(). parse() puts HEADER before them and a closing tag after them, asserts PARSER_SUCCESS, and
 * returns the config. The login passed in with every reply comes from login(), which describes a
 * four-channel DVR.
 */
package com.jalsaria.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a DVR's /auth/config.get table becomes the setup menu's options (DVRConfig, ConfigOption). */
@RunWith(RobolectricTestRunner.class)
public class DVRConfigTest {
    /**
     * This is the column-title row. The cut reply in the refusal test also starts with it, so that
     * reply fails only because its last row is truncated and its table is never closed.
     */
    private static final String HEADER = "<table><tr><td>Name</td><td>Value</td><td>Items</td><td>ItemCount</td><td>Type</td><td>Min</td>"
            + "<td>Max</td><td>Delta</td><td>Enable</td><td>Unit</td><td>LangName1</td><td>LangItem1</td></tr>\n";

    @Test
    public void aRowGivesItsLevelNameValuesAndLabels() {
        // The first row is a MENU with no value, items or range. The second is indented one space
        // and has two values, three items and a max of 4.
        DVRConfig config = parse(row("[Camera Setup]", "", "", "MENU", "") + row(" [Quality]", "2,0", "Low,,High", "STR", "4"));
        assertEquals(2, config.getConfigCount());
        ConfigOption menu = config.getConfigOptions()[0], quality = config.getConfigOptions()[1];
        assertEquals("Camera Setup", menu.name);
        assertEquals(0, menu.level);
        assertEquals(0, menu.max); // an empty cell leaves the field unset
        assertEquals("Quality", quality.name);
        assertEquals(1, quality.level); // the spaces before '['
        assertEquals(4, quality.max);
        // The delta of 1 is the "[1]" that row() writes whenever a max is given.
        assertEquals(1, quality.delta);
        assertArrayEquals(new String[] { "2", "0" }, quality.valueArray); // one value per channel
        // A max of 4 gives five slots. "Low,,High" fills slots 0 to 2, keeping the empty middle
        // item as "", and slots 3 and 4 stay null.
        assertArrayEquals(new String[] { "Low", "", "High", null, null }, quality.itemsArray); // by value, up to max
    }

    @Test
    public void deniedNamesAndTypesGoWithTheirSubItemsAndAnEmptyMenuIsMarked() {
        // The rows are: Network with DHCP under it; Record Setup with Clear (a DOIT), Sure one
        // level deeper, and Record Mode; then Display and System with nothing under them.
        DVRConfig config = parse(row("[Network]", "", "", "MENU", "") + row(" [DHCP]", "0", "OFF,ON", "ONOFF", "1")
                + row("[Record Setup]", "", "", "MENU", "") + row(" [Clear]", "", "", "DOIT", "") + row("  [Sure]", "0", "NO,YES", "YESNO", "1")
                + row(" [Record Mode]", "1", "OFF,ON", "ONOFF", "1") + row("[Display]", "", "", "MENU", "") + row("[System]", "", "", "MENU", ""));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < config.getConfigCount(); i++) {
            names.add(config.getConfigOptions()[i].name);
        }
        // The expected list has no Network, DHCP, Clear or Sure entry. "Empty Level" stands where
        // Display was, while System keeps its name.
        assertEquals(List.of("Record Setup", "Record Mode", "Empty Level", "System"), names);
    }

    @Test
    public void aReplyWithoutAWholeTableIsRefused() {
        assertEquals(DVRConfig.PARSER_NULL_DATA, new DVRConfig().parsingCoinfigHTML(null, login()));
        assertEquals(DVRConfig.PARSER_WRONG_DATA, new DVRConfig().parsingCoinfigHTML("<html>Authentication Error</html>", login()));
        // The first 30 characters of the Quality row end just after its value "2,0", so the reply
        // stops mid-cell and has no closing table tag.
        String cut = HEADER + row("[Camera Setup]", "", "", "MENU", "") + row(" [Quality]", "2,0", "Low,,High", "STR", "4").substring(0, 30);
        assertEquals(DVRConfig.PARSER_EXCEPTION_HAPPENS, new DVRConfig().parsingCoinfigHTML(cut, login()));
    }

    @Test
    public void twoRecordStreamsAreSeenOnlyAtTheTopPpsOfTheRecordResolution() {
        // Value 0 selects 720*576, the first of the two resolution items.
        String resolution = row("[Record Setup]", "", "", "MENU", "") + row(" [Record Resolution]", "0", "720*576,720*480", "STR", "1");
        // With 720*576 selected, 50 PPS gives true, and the 60 of the next line gives false.
        assertTrue(parse(resolution + row(" [Max Rec. PPS]", "50", "", "NUMBER", "")).checkDG8x2Stream());
        assertFalse(parse(resolution + row(" [Max Rec. PPS]", "60", "", "NUMBER", "")).checkDG8x2Stream()); // 720*480's top
    }

    private static DVRConfig parse(String rows) {
        DVRConfig config = new DVRConfig();
        // Only the closing tag is added here, so callers pass bare rows.
        assertEquals(DVRConfig.PARSER_SUCCESS, config.parsingCoinfigHTML(HEADER + rows + "</table>", login()));
        return config;
    }

    private static DVRLogin login() {
        DVRLogin login = new DVRLogin();
        // This reply gives four channels and a TOTAL_PPS of 120, and DVRConfig receives it as its
        // second argument.
        login.parsingLoginHTML("ID=[1]\nMODEL_ID=[112]\nBRAND_ID=[0]\nCHANNELS=[4]\nTOTAL_PPS=[120]\n");
        return login;
    }

    /** a table row: NAME, VALUE, ITEMS, ITEMSCOUNT, TYPE, [MIN], [MAX], [DELTA], ENABLE, UNIT, LANGNAME1, LANGITEM1 */
    private static String row(String name, String value, String items, String type, String max) {
        // A split limit of -1 keeps empty items, so "Low,,High" counts 3. Empty items give an
        // empty cell, not the 1 that splitting "" would give.
        String count = items.isEmpty() ? "" : String.valueOf(items.split(",", -1).length);
        // An empty max leaves Min, Max and Delta blank, and the first test reads those as unset
        // (0). Otherwise the cells are Min [0], the given Max, and Delta [1], each in brackets.
        String[] range = max.isEmpty() ? new String[] { "", "", "" } : new String[] { "[0]", "[" + max + "]", "[1]" };
        // Enable is always "1" and Unit is empty. LangName1 gets the trimmed name, so the leading
        // spaces that set the level appear only in NAME. LangItem1 repeats the items.
        return "<tr><td>" + String.join("</td><td>", name, value, items, count, type, range[0], range[1], range[2], "1", "", name.trim(), items)
                + "</td></tr>\n";
    }
}
