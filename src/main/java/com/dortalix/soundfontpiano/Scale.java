package com.dortalix.soundfontpiano;

public class Scale 
{
	String name;
	/**
	 * Always 12 entries, one per semitone of the octave, indexed 0 to 11.
	 */
	int [] notes; // comma offset of each note of the octave

	public Scale(String name)
	{
		this.name = name;
		notes = new int[12];
		
		for(int i = 0; i < 12; i++)
			notes[i] = 0;
	}

	
	public int getNote(int n)
	{
		return notes[n];
	}
	
	public String getName()
	{
		return name;
	}

	public void setNote(int n, int comma)
	{
		notes[n] = comma;
	}
	

	/**
	 * semitoneOf maps the KeyInfo note to its 0..11 slot in notes.
	 */
	public void setNoteOffset(KeyInfo n, int comma)
	{
		int s = KeyInfo.semitoneOf(n);
		notes[s] = comma;
	}
}
