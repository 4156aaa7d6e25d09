/**
 * Declares a memberless type; GradientPainter's constructor accepts one and ignores it.
 */
final class EmptyHolder {

}
