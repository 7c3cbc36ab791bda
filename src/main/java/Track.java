/**
 * Builds shared geometry for a closed track from the waypoint data in Resources, and init must run
 * before any other member is used. Each waypoint gets two edge points across its heading and a
 * turn sign from the change in heading. Each segment gets two spawn corners between those edges.
 * Segment lengths are summed into cumulative distances, which Sprite uses to measure progress.
 * Index wrapping, a local nearest-waypoint walk and a binary search from track distance to segment
 * serve the racers at run time.
 */
public final class Track {
  private static int defaultPoints = 100;
  public static int pointCount;
  public static int segmentCount;
  public static int spacing;
  public static int totalLength;
  public static short[] edgeXA;
  public static short[] edgeYA;
  public static short[] edgeXB;
  public static short[] edgeYB;
  public static short[] trackX;
  public static short[] trackY;
  public static byte[] waypointDirs;
  public static byte[] segDir;
  public static short[] segLength;
  public static int[] cumLength;
  public static short[][] cornerX;
  public static short[][] cornerY;
	
  
  public static final void init() {
    pointCount = defaultPoints;
    segmentCount = Resources.waypointCount;
    spacing = pointCount - 50;
    waypointDirs = Resources.waypointDirs;
    trackX = Resources.waypointX;
    trackY = Resources.waypointY;
    edgeXA = new short[Resources.waypointCount];
    edgeYA = new short[Resources.waypointCount];
    edgeXB = new short[Resources.waypointCount];
    edgeYB = new short[Resources.waypointCount];
    // With pointCount 100, near is -50 and far is 50, so the two edges lie 50 units to either side
    // of the centre line.
    int near = -pointCount / 2;
    int far = pointCount + near;

    // Edge points on both sides of each waypoint, perpendicular to its heading.
    for(int i = 0; i < segmentCount; ++i) {
      long normal = Geometry.DIR_ANGLES[Resources.waypointDirs[i]];
      // A quarter turn from the waypoint direction gives the perpendicular.
      normal = normal + FixedMath.HALF_PI;
      edgeXA[i] = (short)(trackX[i] + Geometry.cosScaled(normal, near));
      edgeYA[i] = (short)(trackY[i] + Geometry.sinScaled(normal, near));
      edgeXB[i] = (short)(trackX[i] + Geometry.cosScaled(normal, far));
      edgeYB[i] = (short)(trackY[i] + Geometry.sinScaled(normal, far));
    }

    segDir = new byte[segmentCount];

    long prevAngle;
    for(int i = 0; i < segmentCount; ++i) {
      // Waypoint 0 is compared with the last waypoint so that the loop closes.
      prevAngle = i > 0?Geometry.DIR_ANGLES[waypointDirs[i - 1]]:Geometry.DIR_ANGLES[waypointDirs[segmentCount - 1]];
      long diff;
      // A rise in angle of up to π gives -1, a fall of less than π gives 1, and no change gives 0.
      if((diff = Geometry.DIR_ANGLES[waypointDirs[i]] - prevAngle) == 0L) {
        segDir[i] = 0;
      }

      if(diff > 0L && diff <= FixedMath.PI) {
        segDir[i] = -1;
      }

      if(diff < 0L && diff > -FixedMath.PI) {
        segDir[i] = 1;
      }
    }

    buildCorners();
    buildLengths();
  }
  
  private static final void buildCorners() {
    cornerX = new short[segmentCount][];
    cornerY = new short[segmentCount][];

    for(int seg = 0; seg < segmentCount; ++seg) {
      cornerX[seg] = new short[2];
      cornerY[seg] = new short[2];

      for(int side = 0; side < 2; ++side) {
        cornerX[seg][side] = (short)pointX(seg, side);
        cornerY[seg][side] = (short)pointY(seg, side);
      }
    }

  }
  
  private static final void buildLengths() {
    segLength = new short[segmentCount];

    for(int i = 0; i < segmentCount; ++i) {
      // The last segment runs back to waypoint 0, so totalLength covers the closed loop.
      int next = nextIndex(i);
      segLength[i] = (short)Geometry.distanceRatio(Math.abs(trackX[i] - trackX[next]), Math.abs(trackY[i] - trackY[next]));
    }

    int total = 0;
    // cumLength has one extra slot for the total; lengths 10, 20 and 30 give 0, 10, 30 and 60.
    cumLength = new int[segmentCount + 1];

    for(int i = 0; i < segmentCount; ++i) {
      cumLength[i] = total;
      total += segLength[i];
    }

    cumLength[segmentCount] = total;
    totalLength = total;
  }
  
  public static final int pointX(int segment, int offset) {
    // With spacing 50, offset 0 passes 25 and offset 1 passes 75 out of pointCount 100 to
    // lerpScaled between edge A and edge B.
    int along = offset * spacing + 25;
    return Geometry.lerpScaled(edgeXA[segment], edgeXB[segment], pointCount, along);
  }
  
  public static final int pointY(int segment, int offset) {
    int along = offset * spacing + 25;
    return Geometry.lerpScaled(edgeYA[segment], edgeYB[segment], pointCount, along);
  }
  
  public static final int prevIndex(int currentIndex) {
    return currentIndex > 0?currentIndex - 1:segmentCount - 1;
  }
  
  public static final int nextIndex(int currentIndex) {
    return currentIndex < segmentCount - 1?currentIndex + 1:0;
  }
  
  /**
   * Takes the same arguments as nearestIndex and returns its result.
   */
  public static final int nearestPoint(int anchor, int startIdx, int bestIdx) {
    return nearestIndex(anchor, startIdx, bestIdx);
  }
  
  // Walks forward from the start index while the distance shrinks, then backward if forward gave nothing.
  public static final int nearestIndex(int anchor, int startIdx, int bestIdx) {
    int bestDistance = Integer.MAX_VALUE;
    int best = bestIdx;
    int current = bestIdx;

    // anchor and startIdx are compared with trackX and trackY. The walk stops at the first step
    // that does not get strictly closer, so ties end it, and strictly falling distances mean it
    // cannot circle forever.
    for(int distance = Geometry.distanceRatio(Math.abs(anchor - trackX[bestIdx]), Math.abs(startIdx - trackY[bestIdx])); distance < bestDistance; distance = Geometry.distanceRatio(Math.abs(anchor - trackX[current]), Math.abs(startIdx - trackY[current]))) {
      best = current;
      bestDistance = distance;
      current = nextIndex(current);
    }

    // The backward walk runs only when no forward step got closer.
    if(best == bestIdx) {
      int back = prevIndex(bestIdx);
      for(int distance = Geometry.distanceRatio(Math.abs(anchor - trackX[back]), Math.abs(startIdx - trackY[back])); distance < bestDistance; distance = Geometry.distanceRatio(Math.abs(anchor - trackX[back]), Math.abs(startIdx - trackY[back]))) {
        best = back;
        bestDistance = distance;
        back = prevIndex(back);
      }
    }

    return best;
  }
  
  public static final int segmentAt(int position) {
    int low = 0;
    int high = segmentCount;

    // This binary search finds the last segment whose start is at or below position. With
    // cumLength 0, 10, 30, position 35 gives 2; negative positions give 0, and positions past the
    // total give the last segment.
    while(high - low > 1) {
      int mid = (low + high) / 2;
      if(cumLength[mid] <= position) {
        low = mid;
      } else {
        high = mid;
      }
    }

    return low;
  }
}
