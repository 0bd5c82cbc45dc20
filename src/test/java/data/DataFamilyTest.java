/*
 * Checks the data family of maps, lists, numbers, dates and byte data against its readers and
 * writers: the property list codec, the JSON parser, the preference store and the unit formatters.
 * Each test parses or stores values, then reads them back through typed getters. The last test
 * changes the static metric flag and sets it back to true at its end, so later tests start in
 * metric.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.AppPrefs;
import plist.XmlCodec;

@RunWith(RobolectricTestRunner.class)
public class DataFamilyTest {

    @Before
    public void setUp() {
        // The static context is set before the constructor runs, which receives the same
        // application.
        AppContext.context = RuntimeEnvironment.getApplication();
        new AppContext(AppContext.context);
    }

    @Test
    public void propertyListParsesAndSurvivesWriteAndRead() throws Exception {
        String doc = "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>"
                + "<key>name</key><string>Summit &amp; Base</string><key>open</key><true/>"
                + "<key>rise</key><real>412.5</real><key>lifts</key><array><integer>3</integer></array>"
                + "<key>when</key><date>2001-01-02T00:00:00Z</date><key>raw</key><data>AQI=</data></dict></plist>";
        DataMap map = (DataMap) XmlCodec.read(new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8)));
        assertEquals("Summit & Base", map.getString("name"));
        assertTrue(map.getBoolean("open"));
        assertEquals(412.5, map.getNumber("rise"), 0);
        assertEquals(3, ((Number) map.getList("lifts").get(0)).longValue);
        // The expected value is the class's 2001 constant plus 86,400,000 ms, one day, matching
        // the second of January.
        assertEquals(new Date(DateValue.EPOCH_2001 + 86400000L), map.getDate("when"));
        assertEquals(2, ((ByteData) map.get("raw")).bytes[1]);

        // The map is written to XML and parsed again to test the round trip.
        DataMap again = (DataMap) XmlCodec.read(new ByteArrayInputStream(map.toXml().getBytes(StandardCharsets.UTF_8)));
        // Comparing the XML of both maps shows that a second write produces the same text as the
        // first.
        assertEquals(map.toXml(), again.toXml());
        // 412.5 must still be typed as a real after the round trip, not just hold the same value.
        assertEquals(Number.REAL, ((Number) again.get("rise")).type);
    }

    @Test
    public void jsonParsesIntoTheFamily() {
        DataMap map = (DataMap) ApiUtils.parse("{\"token\":\"abc\",\"count\":2,\"ratio\":0.5,\"off\":false,\"gone\":null,\"tags\":[{\"id\":1}]}");
        assertEquals("abc", map.getString("token"));
        assertEquals(Number.INTEGER, ((Number) map.get("count")).type);
        assertEquals(0.5, map.getNumber("ratio"), 0);
        assertFalse(map.getBoolean("off"));
        // A JSON null leaves no entry, so the key is absent instead of mapped to null.
        assertFalse(map.containsKey("gone"));
        assertEquals(1, ((DataList) map.get("tags")).getMap(0).getInt("id"));
        assertNull(ApiUtils.parseDataMap(null));
    }

    @Test
    public void mapsDatesAndRegisteredDefaultsSurviveAppPrefs() {
        DataMap map = new DataMap();
        // put takes the value first and the key second, so this stores "two" under "a".
        map.put("two", "a");
        map.put(new DataList(new StringAttribute("x")), "b");
        AppPrefs.putObject(map, "RT-Map");
        // The maps are compared through their plain Java forms.
        assertEquals(map.toJava(), AppPrefs.getObject("RT-Map").toJava());

        Date date = new Date(1700000000000L);
        AppPrefs.putDate("RT-Date", date);
        assertEquals(date, AppPrefs.getDate("RT-Date"));
        // A key that was never stored reads as null.
        assertNull(AppPrefs.getDate("RT-None"));

        // A list preference keeps its number as text.
        AppPrefs.putString("RT-Interval", "15");
        // The int getter parses the stored text "15" into 15.
        assertEquals(15, AppPrefs.getInt("RT-Interval"));

        // A registered key reads its bundled default until a changed map is stored.
        AppPrefs.registerKey("RT-LeaderboardHideUserName", "LeaderParameters");
        DataMap setting = (DataMap) AppPrefs.get("RT-LeaderboardHideUserName");
        assertEquals(0, setting.getInt("state"));
        setting.put(new Number(1), "state");
        AppPrefs.putMap(setting, "RT-LeaderboardHideUserName");
        // After putMap, getSetting returns the stored map instead of the bundled default.
        assertEquals(1, ((DataMap) AppPrefs.getSetting("RT-LeaderboardHideUserName")).getInt("state"));
    }

    @Test
    public void unitsFollowTheDisplaySystem() {
        ApiUtils.useMetric = true;
        // In metric, 10 is read as miles here: 10 × 1.609344 = 16.09, shown as "16.1 km".
        assertEquals("16.1 km", ApiUtils.formatDistance(10f, false));
        assertEquals("1,000 m", ApiUtils.formatElevation(1000, true));
        // 1000 ft × 0.3048 = 304.8, rounded to "305 m".
        assertEquals("305 m", ApiUtils.formatVertical(1000, false));
        assertEquals("36.0 km/h", ApiUtils.formatSpeed(36f));
        ApiUtils.useMetric = false;
        assertEquals("10.0 mi", ApiUtils.formatDistance(16.09344f, true));
        // 1000 m ÷ 0.3048 = 3280.8, shown with a grouping comma as "3,281 ft".
        assertEquals("3,281 ft", ApiUtils.formatElevation(1000, true));
        // 36 km/h ÷ 1.609344 = 22.37, shown as "22.4 mph".
        assertEquals("22.4 mph", ApiUtils.formatSpeed(36f));
        // Text that is not a number formats as an empty string.
        assertEquals("", ApiUtils.formatDistance("n/a", false));
        ApiUtils.useMetric = true;
    }
}
