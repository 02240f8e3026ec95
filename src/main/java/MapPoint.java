import java.util.Vector;

/**
 * A place on the world map: its icon corner (x, y) on the big map, and the cell of map mapId
 * where the player arrives, facing entryDirection.
 */
public class MapPoint {
    String description;
    int entryDirection;
    int gridX;
    int gridY;
    int mapId;
    String name;
    int x;
    int y;

    /**
     * One point a line: x y gridX gridY mapId entryDirection name description. gridX and gridY are
     * in map pixels; the description runs to the end of the line.
     */
    static MapPoint[] parse(String text) {
        Vector points = new Vector();
        int start = 0;
        while(start < text.length()) {
            int end = text.indexOf('\n', start);
            if(end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            if(line.length() == 0) {
                continue;
            }
            int[] v = new int[6];
            int at = 0;
            for(int i = 0; i < v.length; i++) {
                int sp = line.indexOf(' ', at);
                v[i] = Integer.parseInt(line.substring(at, sp));
                at = sp + 1;
            }
            MapPoint p = new MapPoint();
            p.x = v[0];
            p.y = v[1];
            p.gridX = v[2];
            p.gridY = v[3];
            p.mapId = v[4];
            p.entryDirection = v[5];
            int sp = line.indexOf(' ', at);
            p.name = line.substring(at, sp);
            p.description = line.substring(sp + 1);
            points.addElement(p);
        }
        MapPoint[] out = new MapPoint[points.size()];
        points.copyInto(out);
        return out;
    }
}
