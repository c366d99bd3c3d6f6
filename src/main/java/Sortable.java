public final class Sortable {

	public final int id;

	// rank: last table position, -1 before the first; trend: 0 same, 32 up, 64 down
	public int rank, trend, wins, draws, losses, points;

	public boolean taken;

	public Sortable(int id) {
		this.id = id;
		reset();
	}

	public final void reset() {
		rank = -1;
		trend = wins = draws = losses = points = 0;
		taken = false;
	}

	// negative when this team stands higher: more points, then lower id
	public final int compareTo(Sortable other) {
		return other.points != points ? other.points - points : id - other.id;
	}

	public final boolean hasPlayed() {
		return wins + draws + losses > 0;
	}

	public final int write(byte[] buf, int offset) {
		buf[offset++] = (byte) rank;
		buf[offset++] = (byte) trend;
		buf[offset++] = (byte) wins;
		buf[offset++] = (byte) draws;
		buf[offset++] = (byte) losses;
		return offset;
	}

	public final int read(byte[] buf, int offset) {
		rank = buf[offset++];
		trend = buf[offset++];
		wins = buf[offset++];
		draws = buf[offset++];
		losses = buf[offset++];
		points = 3 * wins + draws;
		return offset;
	}
}
