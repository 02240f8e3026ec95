/*
 * Finds a tile path for one Enemy by A* search over the map grid, moving only up, down, left or
 * right and never onto the outer ring of tiles. A tile counts as open when game.blockerAt reports
 * 0 for the actor's current hitbox placed there. The cells and both lists belong to this finder
 * and are reused on every call, so a PathFinder must not run two searches at once. findPath
 * returns the steps from goal back toward start, or null.
 */
import java.util.Vector;

public class PathFinder
{
    /**
     * One cell per map tile, indexed [column][row] and built once. Their cost and parent fields
     * carry over between searches and are overwritten as cells join the open list.
     */
    GridCell[][] cells;
    GameScreen  game;
    Enemy           actor;
    /**
     * Both lists are cleared at the start of each search; contains and removeElement scan them
     * linearly.
     */
    Vector openList = new Vector();
    Vector closedList = new Vector();
    public PathFinder(GameScreen game, Enemy actor)
    {
        this.game = game;
        this.actor = actor;
        cells = new GridCell[game.map.columns][game.map.rows];
        for (byte i = 0; i < game.map.columns; i++)
        {
            for (byte j = 0; j < game.map.rows; j++)
            {
                cells[i][j] = new GridCell(i, j);
            }
        }
    }
    /**
     * Returns an array of {column, row} pairs ordered from the goal back to the step after the
     * start, with the start left out. It returns an empty array when start equals goal, and null
     * when the open list runs dry or an exception is thrown.
     */
    public int[][] findPath(int startColumn, int startRow,
    int goalColumn, int goalRow)
    {
        this.openList.removeAllElements();
        this.closedList.removeAllElements();
        GridCell current;
        GridCell start = cells[startColumn][startRow];
        start.costFromStart = 0;
        // The heuristic is the Manhattan distance in tiles, stored as a byte.
        start.heuristic =
            (byte) (Math.abs(start.col - goalColumn) +
            Math.abs(start.row - goalRow));
        start.totalCost = start.costFromStart + start.heuristic;
        // A cell that is its own parent marks the root, which ends the backtracking below.
        start.parent = start;
        openList.addElement(start);
        int[][] ret = null;
        // Offsets as {column, row}: up, left, right, down.
        int[][] dir = {
            {
                0, -1
            }, {
                -1, 0
            }, {
                1, 0
            }, {
                0, 1
            }
        };

        try
        {
            do
            {
                // Takes the open cell with the lowest totalCost; on a tie the earliest one in the
                // list wins.
                current = lowestCell(openList);
                openList.removeElement(current);
                closedList.addElement(current);
                for (int i = 0; i < dir.length; i++)
                {
                    // Neighbours must lie in columns 1 to columns-2 and rows 1 to rows-2. On a
                    // 20-column map only columns 1 to 18 can be entered.
                    if ((current.row + dir[i][1] >= 1) &&
                    (current.row + dir[i][1] <= game.map.rows - 2) &&
                    (current.col + dir[i][0] >= 1) &&
                    (current.col + dir[i][0] <= game.map.columns - 2))
                    {
                        GridCell neighbour =
                            cells[current.col + dir[i][0]][current.row + dir[i][1]];
                        // A closed cell is never reopened, even if a cheaper route to it shows up
                        // later.
                        if (!closedList.contains(neighbour))
                        {
                            Boolean isValid = false;
                            // Tests the actor's current hitbox placed at the neighbour tile.
                            // blockerAt must return 0 for the tile to count as open. The cast needs
                            // actor to be a Mover, and a ClassCastException is caught below and
                            // gives null.
                            Hitbox hitbox = Animation.getHitbox(
                                    game.spriteOf(actor), actor.animState, actor.animTick);
                            // Tile to pixel, plus the hitbox offset: with 16-pixel tiles, column 3
                            // and offsetX 2 give x = 50.
                            int x = neighbour.col * game.TILE_W + hitbox.offsetX;
                            int y = neighbour.row * game.TILE_H + hitbox.offsetY;
                            int code = game.blockerAt(
                                    x, y, hitbox.width, hitbox.height,
                                    (Mover) actor);
                            if (code == 0)
                            {
                                isValid = true;
                            }
                            hitbox = null;

                            if (isValid)
                            {
                                int tempCostFromStart = current.costFromStart;
                                if ((dir[i][0] != 0) && (dir[i][1] != 0))
                                {
                                    tempCostFromStart += 32;
                                }
                                else
                                {
                                    // Each straight step costs 16 while the heuristic counts
                                    // tiles.
                                    tempCostFromStart += 16;
                                }
                                // First sighting: record the parent and costs. From current cost
                                // 32 a straight step gives 48; at (5,2) with goal (8,6) the
                                // heuristic is 3 + 4 = 7, so totalCost is 55. The small tile
                                // heuristic against 16-per-step costs means costFromStart
                                // dominates the ordering.
                                if (!openList.contains(neighbour))
                                {
                                    openList.addElement(neighbour);
                                    neighbour.parent = current;
                                    neighbour.costFromStart = tempCostFromStart;
                                    neighbour.heuristic = (byte)
                                    (Math.abs(neighbour.col - goalColumn) + Math.abs(
                                    neighbour.row - goalRow));
                                    neighbour.totalCost =
                                        neighbour.costFromStart + neighbour.heuristic;
                                }
                                else
                                {
                                    // An open cell is re-parented only when the new route is
                                    // strictly cheaper.
                                    if (tempCostFromStart < neighbour.costFromStart)
                                    {
                                        neighbour.parent = current;
                                        neighbour.costFromStart = tempCostFromStart;
                                        neighbour.heuristic = (byte)
                                        (Math.abs(neighbour.col - goalColumn) + Math.abs(
                                        neighbour.row - goalRow));
                                        neighbour.totalCost =
                                            neighbour.costFromStart + neighbour.heuristic;
                                    }
                                }
                            }
                        }
                    }
                }
                // The goal is recognised when it is taken from the open list, not when it is first
                // added to it.
                if ((current.col == goalColumn) && (current.row == goalRow))
                {
                    Vector cols = new Vector();
                    Vector rows = new Vector();
                    // Follows parent links from the goal until it reaches the start or a
                    // self-parented cell. For start (1,1) then (2,1) then (2,2), the result is
                    // {{2,2},{2,1}}.
                    while (((current.col != startColumn) || (current.row != startRow)) &&
                    current.parent != current)
                    {
                        cols.addElement(new Integer(current.col));
                        rows.addElement(new Integer(current.row));
                        current = current.parent;
                    }

                    ret = new int[cols.size()][2];
                    for (int i = 0; i < cols.size(); i++)
                    {
                        ret[i][0] = ((Integer) cols.elementAt(i)).intValue();
                        ret[i][1] = ((Integer) rows.elementAt(i)).intValue();
                    }

                    cols = null;
                    rows = null;
                    return ret;
                }
            }
            while (!openList.isEmpty());
        }
        catch (Exception e)
        {
            // Any exception, including a ClassCastException from the Mover cast, is printed and
            // the search gives null, because ret is assigned only on success.
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * Linear minimum by totalCost; returns null for an empty list.
     */
    public GridCell lowestCell(Vector list)
    {
        int val;
        int minval = Integer.MAX_VALUE;
        GridCell lowest = null;
        for (int i = 0; i < list.size(); i++)
        {
            val = ((GridCell) list.elementAt(i)).totalCost;
            if (minval > val)
            {
                lowest = (GridCell) list.elementAt(i);
                minval = val;
            }
        }
        return lowest;
    }
    public void markLowest(Vector list)
    {
        int val;
        int minval = Integer.MAX_VALUE;
        GridCell lowest = null;
        for (int i = 0; i < list.size(); i++)
        {
            val = ((GridCell) list.elementAt(i)).totalCost;
            if (minval > val)
            {
                lowest = (GridCell) list.elementAt(i);
                minval = val;
            }
        }

    }
    /**
     * Non-static inner class, so each cell belongs to the enclosing finder.
     */
    class GridCell
    {
        public int col;
        public int row;
        public GridCell parent;
        public int costFromStart = 0;
        /**
         * Kept as a byte to match the byte casts where it is computed.
         */
        public byte heuristic = 0;
        public int totalCost = 0;

        public GridCell(int col, int row)
        {
            this.col = col;
            this.row = row;
        }
    }
}
