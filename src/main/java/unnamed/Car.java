package unnamed;

/** A car of a race: the player's, a rival or a chaser. Values are 16.16 fixed point. */
public final class Car
{
  public RaceScreen owner;
  // lane: -1.0 to 1.0 across the road; position: road units from the start line
  public int lane;
  public int targetLane;
  public int laneSpeed;
  public int laneAccel;
  public int position;
  public int segment;
  public int nextSegment;
  public int speed;
  public int speedFactor;
  public int targetSpeedFactor;
  public byte gear;
  public int gearCount;
  public byte maxGear;
  public int gearTime;
  public int gearRampTime;
  public int shiftDelay;
  public int acceleration;
  public int[] accelerations;
  public int topSpeed;
  public int[] gearSpeeds;
  public int inverseTopSpeed;
  public int downshiftSpeed;
  public int[] downshiftSpeeds;
  public boolean accelerating;
  public boolean braking;
  public boolean sliding;
  public boolean boosted;
  public int boostTime;
  public boolean finished;
  public int lap;
  public int lapTime;
  public int totalTime;
  public int rank;
  // 1 the player, 2 a rival, 3 a chaser
  public int type;
  public int index;
  public int behaviour;
  public int pace;
  public int aiTimer;
  public int aiInterval;
  public int hits;
  public int hitTimer;
  public int screenX;
  public int screenY;
  public int depth;

  public Car(RaceScreen owner)
  {
    this.owner = owner;
    // behind the start line: crossing it starts lap 0
    this.lap = -1;
    this.speedFactor = 65536;
    this.targetSpeedFactor = 65536;
    this.laneAccel = 131072;
    this.aiInterval = 32768;
    this.gearRampTime = 19661;
    this.boostTime = 196608;
  }

  public final void setGear(byte newGear)
  {
    this.gear = newGear;
    this.acceleration = this.accelerations[newGear];
    this.topSpeed = this.gearSpeeds[newGear];
    this.downshiftSpeed = this.downshiftSpeeds[newGear];
    this.gearTime = 0;
  }

  // A boost lasts its full time from when it is switched on
  public final void setBoosted(boolean on)
  {
    if (on && !this.boosted)
    {
      this.boostTime = 196608;
    }
    this.boosted = on;
  }

  // A chaser is wrecked once its hits fill the health bar
  public final boolean isWrecked()
  {
    return this.type == 3 && this.hits >= 4;
  }

  // A car out of the race: its gears and its lane are no longer steered
  public final boolean isLocked()
  {
    return this.finished || isWrecked();
  }
}
