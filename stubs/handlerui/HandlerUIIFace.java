/* Stand-in for the interface of the outside HandlerUI wrapper, which can't be had:
   the MIDlet implements it, and the wrapper calls it to start the program. */
public interface HandlerUIIFace {

    void startPoint();
}
