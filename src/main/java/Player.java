public class Player {
    public int[] position = new int[2];
    public boolean dead;

    public int getFacing() {
        return 0;
    }
}
