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
     * One point a line (GameScreen.readLines): x y gridX gridY mapId entryDirection name
     * description. gridX and gridY are in map pixels; the description runs to the end of the line.
     */
    static MapPoint[] parse(Vector lines) {
        MapPoint[] out = new MapPoint[lines.size()];
        for(int i = 0; i < out.length; i++) {
            String line = (String)lines.elementAt(i);
            int at = 0;
            for(int k = 0; k < 6; k++) {
                at = line.indexOf(' ', at) + 1;
            }
            int[] v = Animation.parseInts(line.substring(0, at));
            MapPoint p = out[i] = new MapPoint();
            p.x = v[0];
            p.y = v[1];
            p.gridX = v[2];
            p.gridY = v[3];
            p.mapId = v[4];
            p.entryDirection = v[5];
            int sp = line.indexOf(' ', at);
            p.name = line.substring(at, sp);
            p.description = line.substring(sp + 1);
        }
        return out;
    }
}
