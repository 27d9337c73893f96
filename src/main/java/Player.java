/**
 * A character on the field: its top-left in pixels inside the field, the way it faces (0 left, 1
 * right), its walking frame (0 to 5) and whether it has eaten a food that was not wanted.
 */
public class Player {
    public int[] position;
    public boolean dead;
    int facing = 1;
    int frame;

    public Player(int column, int row) {
        position = new int[]{column * 16, row * 16};
    }

    public int getFacing() {
        return facing;
    }
}
