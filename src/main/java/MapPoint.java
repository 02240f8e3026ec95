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
            int[] values = Animation.parseInts(line.substring(0, at));
            MapPoint point = out[i] = new MapPoint();
            point.x = values[0];
            point.y = values[1];
            point.gridX = values[2];
            point.gridY = values[3];
            point.mapId = values[4];
            point.entryDirection = values[5];
            int nameEnd = line.indexOf(' ', at);
            point.name = line.substring(at, nameEnd);
            point.description = line.substring(nameEnd + 1);
        }
        return out;
    }
}
