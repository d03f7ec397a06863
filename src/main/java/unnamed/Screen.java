package unnamed;

/**
 * Something the display can show (MIDP's Displayable). Dispatcher keeps the one shown now.
 */
public interface Screen {
}
