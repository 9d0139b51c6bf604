/**
 * The reader keeps a reference to the caller's array rather than a copy, and reads start at
 * position 0.
 */
final class ByteReader
{
	byte[] data;
	int position;

	public ByteReader(final byte[] array)
	{
		this(array, true);
	}

	// NOTE: unused parameter 'b' always true
	private ByteReader(final byte[] array, final boolean b)
	{
		this.data = array;
		this.position = 0;
	}
}
