/**
 * Sorts values[left..right], both ends included, into ascending compareTo order in place by
 * recursive quicksort. Two elements are swapped if out of order; larger ranges park the middle
 * element at the right end as pivot, swap misplaced pairs until the two scans meet, put the pivot
 * there and sort each side.
 */
public final class Sorter {
	private Sorter() {
	}

	public static void sort(Sortable[] values, int left, int right) {
		int i = left;
		int j = right;
		if (i < j) {
			if (i == j - 1) {
				if (values[i].compareTo(values[j]) > 0) {
					Sortable tmp = values[i];
					values[i] = values[j];
					values[j] = tmp;
				}
			} else {
				// Move the middle element to the end and use it as the pivot
				int pivot = (i + j) / 2;
				Sortable value = values[pivot];
				values[pivot] = values[j];
				values[j] = value;

				while (i < j) {
					while (values[i].compareTo(value) <= 0 && i < j) {
						i++;
					}

					while (value.compareTo(values[j]) <= 0 && i < j) {
						j--;
					}

					if (i < j) {
						Sortable tmp = values[i];
						values[i] = values[j];
						values[j] = tmp;
					}
				}

				values[right] = values[j];
				values[j] = value;
				sort(values, left, i - 1);
				sort(values, j + 1, right);
			}
		}
	}
}
