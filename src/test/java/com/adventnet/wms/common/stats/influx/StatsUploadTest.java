/*
 * Checks that stats definitions loaded into StatsConf become line-protocol writes at an HTTP
 * /write endpoint, with a local server as the only seed. The handler files each received line
 * under its measurement name, prefixed with the request's query string. It answers 500 for
 * db=faildb and 204 otherwise. The usage and error measurements are redefined with a quick flush
 * so they also arrive within the awaits. The second test checks ApiStats' in-memory hit and retry
 * counters and that reading them resets them.
 */
package com.adventnet.wms.common.stats.influx;

import com.adventnet.wms.common.api.stats.ApiStats;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;
import com.adventnet.wms.testutil.Events;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.*;

class StatsUploadTest {

    @Test
    void definitionsBecomeLineProtocolAtTheStatsServer() throws Exception {
        Events writes = new Events();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/write", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String line : body.split("\n")) {
                // The measurement is the text before the first comma; the value puts the query
                // first so tests can check db, rp and precision.
                writes.add(line.substring(0, line.indexOf(',')), ex.getRequestURI().getQuery() + " " + line);
            }
            // db=faildb gets 500, so a failed write and the error record it causes can be
            // observed.
            ex.sendResponseHeaders(ex.getRequestURI().getQuery().contains("db=faildb") ? 500 : 204, -1);
            ex.close();
        });
        server.start();
        try {
            // CT is the product that later appears as the prd tag.
            StatsDB.initialize("CT");
            StatsConf.setSeedList("test", Collections.singletonList("127.0.0.1:" + server.getAddress().getPort()));
            Hashtable<String, String> defs = new Hashtable<>();
            // Only t_instant names a retention policy, so only its writes carry rp=autogen in the
            // query.
            defs.put("t_instant", "[[\"metric\",\"testdb\",\"autogen\",\"hits\",true],[\"api\",\"prd\"],[\"note\"],[\"count\"]]");
            defs.put("t_acc", "[[\"metric\",\"testdb\",\"\",\"acc\",false,,,,500],[\"api\"],[],[\"count\",\"time\"]]");
            defs.put("t_range", "[[\"metric\",\"testdb\",\"\",\"lat\",false,true,10,1000,500],[\"api\"],[],[\"time\"]]");
            defs.put("t_tags", "[[\"metric\",\"testdb\",\"\",\"tags\",false,,,,500],[\"api\",\"kind\"],[],[]]");
            defs.put("t_fail", "[[\"metric\",\"faildb\",\"\",\"lost\",true],[\"api\"],[],[\"count\"]]");
            // the error and usage records flushed at once for the test
            defs.put("influx_write_usage", "[[\"qos\",\"qos_statsdb_api\",\"\",\"influx_write_usage\",false,,,,500],[\"db\",\"msr\",\"prd\"],[],[\"count\"]]");
            defs.put("statsdberror", "[[\"metric\",\"statsdb_api\",\"\",\"error\",false,,,,500],[\"statskey\",\"responsecode\",\"prd\",\"errortype\"],[],[\"count\"]]");
            assertTrue(StatsConf.loadStatsKeyDef(defs));

            // Nanoseconds from the millisecond clock, matching precision=ns, used to bound the
            // line's timestamp.
            long before = System.currentTimeMillis() * 1000000L;
            StatsDB.addData("t_instant", "send msg", "CT", "a b", 1);
            String line = (String) writes.await("hits", 5);
            // Spaces are stripped from tag and string-field values ('send msg' becomes sendmsg, 'a
            // b' becomes ab), serverip is the first tag, and the string field is quoted.
            assertTrue(line.startsWith("db=testdb&rp=autogen&precision=ns hits,serverip=" + StatsConf.getServerIp() + ",api=sendmsg,prd=CT note=\"ab\",count=1 "), line);
            long time = Long.parseLong(line.substring(line.lastIndexOf(' ') + 1));
            assertTrue(time >= before && time <= System.currentTimeMillis() * 1000000L);
            // Each write is also counted under influx_write_usage by db, measurement and product.
            line = (String) writes.await("influx_write_usage", 5);
            assertTrue(line.contains(",db=testdb,msr=hits,prd=CT count=1.0 "), line);
            // an empty string field leaves its line out
            StatsDB.addData("t_instant", "send msg", "CT", "", 2);
            StatsDB.addData("t_instant", "send msg", "CT", "c", 3);
            // The next hits line is the one for 'c', because the write with the empty field
            // produced none.
            line = (String) writes.await("hits", 5);
            assertTrue(line.contains(" note=\"c\",count=3 "), line);

            // Three adds of i with 10 accumulate into one line: count 1 + 2 + 3 = 6 and time 10 ×
            // 3 = 30.
            for (int i = 1; i <= 3; i++) {
                StatsDB.addData("t_acc", "x", i, 10);
            }
            line = (String) writes.await("acc", 5);
            assertTrue(line.startsWith("db=testdb&precision=ns acc,serverip=" + StatsConf.getServerIp() + ",api=x count=6.0,time=30.0 "), line);

            StatsDB.addData("t_range", "x", 20);
            StatsDB.addData("t_range", "x", 700);
            // A range definition writes two lines, lat and lat_hp, for the same two values.
            assertTrue(((String) writes.await("lat", 5)).contains(",api=x 800=1,30=1 "));
            assertTrue(((String) writes.await("lat_hp", 5)).contains(",api=x 50.0=21,75.0=710,"));

            // a record of tags only writes a line for each of them
            StatsDB.addData("t_tags", "x", "one");
            StatsDB.addData("t_tags", "x", "two");
            Set<String> kinds = new HashSet<>();
            // The two tag lines may arrive in either order, so their kind values are gathered into
            // a set.
            for (int i = 0; i < 2; i++) {
                String tags = (String) writes.await("tags", 5);
                // Takes the text after 'kind=' up to the next space.
                kinds.add(tags.substring(tags.indexOf("kind=") + 5, tags.indexOf(' ', tags.indexOf("kind="))));
            }
            assertEquals(Set.of("one", "two"), kinds);

            StatsDB.addData("t_fail", "y", 1);
            line = (String) writes.await("error", 5);
            // The 500 from the server is reported under the failing db name as a write_failed
            // error.
            assertTrue(line.contains("statskey=faildb,responsecode=500,prd=CT,errortype=write_failed count=1.0"), line);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void apiStatsCountAndReset() {
        // Hits add up per ip, path and operation: 2 hits with 5 + 7 = 12 time for send, and a null
        // operation is counted under unknown.
        ApiStats.hit("10.0.0.1", "/api", "send", 5);
        ApiStats.hit("10.0.0.1", "/api", "send", 7);
        ApiStats.hit("10.0.0.1", "/api", null, 1);
        ApiStats.addRetry("10.0.0.2");
        ConcurrentHashMap map = ApiStats.resetAndGetMap();
        Map opr = (Map) ((Map) ((Map) map.get("hitdata")).get("10.0.0.1")).get("/api");
        assertEquals(2, ((AtomicLong) ((Map) opr.get("send")).get("hitscount")).get());
        assertEquals(12, ((AtomicLong) ((Map) opr.get("send")).get("hitstime")).get());
        assertEquals(1, ((AtomicLong) ((Map) opr.get("unknown")).get("hitscount")).get());
        assertEquals(1, ((AtomicLong) ((Map) map.get("retrydata")).get("10.0.0.2")).get());
        // Reading the map resets it, so a second read is empty.
        assertTrue(ApiStats.resetAndGetMap().isEmpty());
    }
}
