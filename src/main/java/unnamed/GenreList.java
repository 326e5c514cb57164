package unnamed;

import org.jaudiotagger.tag.reference.GenreTypes;

/**
 * The genre names that the tag screens suggest: the ID3 genres that jaudiotagger knows, in
 * alphabetical order.
 */
public class GenreList {

    public static final String[] GENRES = GenreTypes.getInstanceOf().getAlphabeticalValueList().toArray(new String[0]);
}
