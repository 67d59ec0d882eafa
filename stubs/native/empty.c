/* Stand-in for the engine's native libraries libunity.so and libil2cpp.so: the build compiles this
 * empty file into both, so that RoutingActivity's System.loadLibrary calls really load them. */
