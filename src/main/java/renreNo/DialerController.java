package renreNo;

/**
 * Implemented in Java and called from Go for each socket the core opens. The descriptor travels
 * as a long.
 */
public interface DialerController {
    boolean protectFd(long fd);
}
