/*
 * Simulates one car on a node-based track, in either player-driven or scripted mode, and resolves
 * collisions between all registered cars. update dispatches on the integer state: 0 player, 1 lane
 * following, 2 knocked, 6 spinning recovery, 7 airborne, 8 side-swipe. After each state handler it
 * rebuilds the car's axes and matrices through updateOrientation. collideAll runs pairwise
 * collideWith and then snapshots lastPosition, which the next collision pass uses as its push
 * direction. The scratch vectors, sharedOrientation and the loop indices are static and shared by
 * every car, so calls must run one after another.
 */
import java.util.Vector;

public class RacingCar
{
	/**
	 * halfWidth and halfLength are box half extents for the separating-axis tests in collideWith;
	 * halfLength also sets that method's coarse distance cutoff.
	 */
	float halfWidth;
	float halfLength;
	/**
	 * Added to the track height when building worldMatrix; update restores it from baseHeight each
	 * frame, so the bounce added in updateRecover lasts only one frame.
	 */
	float rideHeight;
	float baseHeight;
	float maxSpeed;
	float acceleration;
	public CarModel model;
	
	float position[] = {0,0,0};
	/**
	 * Copied from position at the end of collideAll; collideWith pushes cars apart along the
	 * difference of the two snapshots.
	 */
	float lastPosition[] = {0,0,0};
	/**
	 * worldMatrix is translation times rotationMatrix, and rotationMatrix is the orientation plus
	 * pitch (speedDelta) and roll (spinAngle); updateShadow fills shadowMatrix.
	 */
	MatrixTransform worldMatrix = new MatrixTransform();
	MatrixTransform rotationMatrix = new MatrixTransform();
	MatrixTransform shadowMatrix = new MatrixTransform();



	float speed;
	float yawSpeed;
	float slip;
	/**
	 * Roll angle fed to rotateZ; player mode clamps it to ±10, while recovery and falling copy
	 * spinCounter into it.
	 */
	float spinAngle;

	/**
	 * While non-negative, player steering only decays and the follow AI keeps its heading; both
	 * paths count it down by dt.
	 */
	float driftTimer;
	float sideAxis[] = { 1, 0, 0 };
	float upAxis[] = { 0, 1, 0 };
	float forward[] = { 0, 0, 1 };
	/**
	 * Copy of forward taken at the start of updateOrientation, before re-orthogonalising;
	 * collideWith uses it as the box's length axis.
	 */
	float forwardBase[] = { 0, 0, 1 };
	/**
	 * Nearest track node, which supplies surface height, up vector and boundary planes;
	 * lookaheadSegment is the node nearest the follow AI's aim point.
	 */
	JointNode segment;
	JointNode lookaheadSegment;
	int state;
	float sideVector[] = new float[3];
	/**
	 * Smoothed up vector; updateOrientation blends a quarter of the node's up with three quarters
	 * of this value.
	 */
	float surfaceNormal[] = new float[3];
	/**
	 * Direction of travel frozen when a side-swipe starts; recovery type 1 and side-swipe move
	 * along it while forward spins.
	 */
	float driftDirection[] = new float[3];
	float steerInput;
	int spinCounter;
	/**
	 * 0 when recovery comes from leaving the track while knocked, 1 when it comes from a
	 * side-swipe; selects the branch in updateRecover.
	 */
	int jumpType;
	float velocity[] = new float[3];
	/**
	 * Set to 2 by a collision; updateJump counts it down and returns the car to following once it
	 * goes negative.
	 */
	float stateTimer;
	float maxAllowedSpeed;
	/**
	 * Dot of the node direction with forward, positive when driving with the node direction;
	 * chooseAvoidance reads it.
	 */
	float climbFactor;
	/**
	 * Lane 0 or 1; lane 1 drives against segment.direction and sits at 15% instead of 85% across
	 * the road.
	 */
	int lane;
	float speedBonus;
	/**
	 * Right-plane value minus left-plane value at the car; baseOffset is the value the follow AI
	 * tries to hold.
	 */
	float trackOffset;
	float baseOffset;
	float deviation;
	/**
	 * Passed as a single-element array to every findNearestNode call.
	 */
	float searchRange[] = { 0 };
	/**
	 * Only aggressive cars launch others into the air or start side-swipes, and only
	 * non-aggressive cars stop after recovery.
	 */
	boolean isAggressive;
	/**
	 * hitPending and soundPlayed gate game.addHitBonus so one knock scores once; resetState clears
	 * soundPlayed.
	 */
	boolean hitPending;
	boolean soundPlayed;
	float relativePos[] = {0,0,0};
	/**
	 * Static, so the throttle and brake flags are shared by all instances; updatePhysics keeps
	 * them from the last frame without steering.
	 */
	public static boolean accelerating;
	public static boolean braking;

	static int outerIndex;
	static int innerIndex;
	static MatrixTransform sharedOrientation;
	static float tempVector1[];
	static float tempVector2[];
	static float tempVector3[];
	static float hitNormal[];
	static float tmpUp[];
	static float tmpRight[];
	static float tmpForward[];
	static float lookaheadPoint[];
	static float hitPoint[];
	static float hitDirection[];
	static float rotAxis[];
	static float lateralForce;
	static float scaledForward[];
	static float scaledOther[];
	static float impulse[];
	static float impulseMagnitude;
	/**
	 * -1 while the left mask is held, 1 for right, 0 otherwise.
	 */
	public static int steerDirection;
	static GameView game;
	static Vector vehicles;
	static float countdown;
	/**
	 * Example: steerInput 1 at speed 10 gives -400 / 6, about -66.7.
	 */
	static float turnRate;

	static{
		accelerating = false;
		braking = false;
		steerDirection = 0;
		vehicles = new Vector();
		countdown = 0;
		turnRate = 0;
		outerIndex = 0;
		innerIndex = 0;
		sharedOrientation = new MatrixTransform();
		tempVector1 = new float[3];
		tempVector2 = new float[3];
		tempVector3 = new float[3];
		hitNormal = new float[3];
		tmpUp = new float[3];
		tmpRight = new float[3];
		tmpForward = new float[3];
		lookaheadPoint = new float[3];
		hitPoint = new float[3];
		hitDirection = new float[3];
		rotAxis = new float[3];
		lateralForce = 0;
		scaledForward = new float[3];
		scaledOther = new float[3];
		impulse = new float[3];
		impulseMagnitude = 0;
		heading = 0;
		
	}
	
	/**
	 * Needs segment set beforehand: resetState only searches for a node when segment is null. Lane
	 * 1 faces against the node direction.
	 */
	public void reset()
	{
		rotationMatrix.reset();
		worldMatrix.reset();
		position[2] = position[1] = position[0] = 0;
		speed = 0;
		yawSpeed = 0;
		resetState();
		VectorMath.copy(surfaceNormal, segment.up);
		VectorMath.copy(forward, segment.direction);
		if (lane == 1)
		{
			forward[0] = -forward[0];
			forward[1] = -forward[1];
			forward[2] = -forward[2];
		}
		VectorMath.copy(driftDirection, forward);
	}
	
	/**
	 * Field initialisers run first, then these assignments. game is static, so the view passed to
	 * the most recent constructor serves every car.
	 */
	public RacingCar(GameView gameView, int startState, int startSegmentIndex, boolean aggressive)
	{
		halfWidth = 0;
		halfLength = 0;
		rideHeight = 0;
		baseHeight = 0;
		maxSpeed = 0;
		acceleration = 0;
		model = null;
		position = new float[3];
		lastPosition = new float[3];
		worldMatrix = new MatrixTransform();
		rotationMatrix = new MatrixTransform();
		speed = 0;
		yawSpeed = 0;
		speedDelta = 0;
		slip = 0;
		spinAngle = 0;
		driftTimer = 0;
		sideAxis = new float[] { 1, 0, 0 };
		upAxis = new float[] { 0, 1, 0 };
		forward = new float[] { 0, 0, 1 };
		forwardBase = new float[] { 0, 0, 1 };
		segment = null;
		lookaheadSegment = null;
		state = 0;
		yawCounter = 0;
		sideVector = new float[3];
		surfaceNormal = new float[3];
		driftDirection = new float[3];
		prevSpeed = 0;
		steerInput = 0;
		spinCounter = 0;
		jumpType = -1;
		velocity = new float[3];
		stateTimer = -1F;
		climbFactor = 0;
		lane = 0;
		speedBonus = 0;
		maxAllowedSpeed = 0;
		speedCorrection = 0;
		trackOffset = 0;
		baseOffset = 0;
		deviation = 0;
		searchRange = new float[1];
		isAggressive = false;
		hitPending = false;
		soundPlayed = true;
		relativePos = new float[] { 0, 0, 0 };
		game = gameView;
		state = startState;
		isAggressive = aggressive;
	}
	
	/**
	 * baseHeight keeps the height so update can restore rideHeight after recovery bounces.
	 */
	public void setDimensions(float width, float length, float height)
	{
		halfWidth = width;
		halfLength = length;
		rideHeight = height;
		baseHeight = height;
	}
	
	/**
	 * Only registered cars take part in collideAll.
	 */
	public static void register(RacingCar vehicle)
	{
		vehicles.addElement(vehicle);
	}
	
	/**
	 * countdown is static, so resetting any one car also resets the shared value.
	 */
	public void resetState()
	{
		spinAngle = 0;
		slip = 0;
		speedDelta = 0;
		yawCounter = 0;
		spinCounter = 0;
		stateTimer = -1F;
		countdown = -1F;
		if (segment == null)
			segment = game.trackMap.findNearestNode(null, position, searchRange);
		lookaheadSegment = segment;
		speedBonus = 0;
		speedCorrection = 0;
		hitPending = false;
		soundPlayed = false;
		climbFactor = 1.0F;
	}
	
	public void moveTo(float x, float z)
	{
		position[0] = x;
		position[2] = z;
		// Searches for the node before evaluating height, so the height comes from the node at the
		// new x/z.
		segment = game.trackMap.findNearestNode(segment, position, searchRange);
		position[1] = segment.evaluate(position);
		updateOrientation();
		trackOffset = computeTrackOffset();
	}
	
	public float computeTrackOffset()
	{
		// Zeroing y makes the offset depend only on horizontal position.
		tempVector1[0] = position[0];
		tempVector1[1] = 0.0F;
		tempVector1[2] = position[2];
		return segmentDistance(segment, tempVector1);
	}
	
	/**
	 * Example: a right-plane value of 3 and a left-plane value of 5 give -2.
	 */
	public float segmentDistance(JointNode seg, float position[])
	{
		return VectorMath.dotPlusOffset(seg.rightNormal, seg.rightOffset, position) - VectorMath.dotPlusOffset(seg.leftNormal, seg.leftOffset, position);
	}
	
	public void update(float dt)
	{
		rideHeight = baseHeight;
		switch (state)
		{
		case 0:
			updatePhysics(dt);
			break;

		case 1:
			updateFollow(dt);
			break;

		case 2:
			updateJump(dt);
			break;

		case 6:
			updateRecover(dt);
			break;

		case 7:
			updateFalling(dt);
			break;

		case 8:
			updateSideSwipe(dt);
			break;
		}
		// Runs for every state, including those with no case, which therefore only rebuild their
		// matrices.
		updateOrientation();
	}
	
	float speedDelta;
	int yawCounter;
	float prevSpeed;
	static float heading;
	float speedCorrection;
	float pendingSpin;
	/**
	 * Player driving. The key masks decide steering, and throttle or brake is read only while no
	 * steering key is held, so accelerating and braking keep their last values during a turn.
	 */
	public void updatePhysics(float dt)
	{
		if((game.keyState & game.leftMask) != 0)
		{
			steerDirection = -1;
		} 
		else if((game.keyState & game.rightMask) != 0)
		{
			steerDirection = 1;
		} else
		{
			steerDirection = 0;
		}
		if (steerDirection == 0){
			if((game.keyState & game.upMask) != 0)
			{
				accelerating = true;
				game.idleTimer = -1.0f;
			}
			else
				accelerating = false;
			braking = (game.keyState & game.downMask) != 0;
			if(braking)
			{
				accelerating = false;
			}
		}
		// Braking at positive speed removes 8 per second, clamped at 0. From 0 it reverses at 3
		// per second until speed is at or below -0.3·maxSpeed, so with maxSpeed 20 adding stops at
		// -6.
		prevSpeed = speed;
		if(braking)
		{
			if(speed > 0.0F)
			{
				speed -= dt * 8F;
				if(speed < 0.0F)
					speed = 0.0F;
			} 
			else
			if(speed <= 0.0F && speed > -0.3F * maxSpeed)
				speed -= dt * 3F;
		} 
		else 
		if(accelerating)
		{
			if(speed < 0.0F)
				speed += dt * 8F;
			else
			if(speed < maxSpeed)
				speed += dt * acceleration;
		} 
		else
		{
			// Coasting moves speed 2 per second toward zero from either sign and stops there.
			if(speed > 0.0F)
			{
				speed -= dt * 2F;
				if(speed < 0.0F)
					speed = 0.0F;
			} 
			else
			{
				speed += dt * 2F;
				if(speed > 0.0F)
					speed = 0.0F;
			}
		}
		// Positive when slowing; at dt 0.05 while braking from 10 it is 0.4, which rotateX shows
		// as a nose dip.
		speedDelta = prevSpeed - speed;
		// Holding left raises steerInput by dt per second up to 1, right lowers it to -1, and
		// releasing halves it each frame.
		if (driftTimer < 0)
		{
			if (steerDirection == -1)
			{
				if (steerInput < 1)
					steerInput += dt * 1.0f;
				else
					steerInput = 1;
			}
			else if (steerDirection == 1)
			{
				if (steerInput > -1)
					steerInput += dt * -1.0f;
				else
					steerInput = -1.0F;
			}
			else
				steerInput = steerInput * 0.5f;
			
		}
		else
		{
			driftTimer -= dt;
			steerInput = steerInput * 0.5f;
		}
		// Steering scrubs speed: full lock at dt 0.1 multiplies speed by 0.97.
		speed *= 1.0F - 0.3F * dt * Math.abs(steerInput);
		if (steerInput > -0.001f && steerInput < 0.001f)
			steerInput = 0;
		// Above speed 4 the sqrt factor makes yaw grow with the square root of speed: at speed 16
		// with steerInput 1, 8·16·0.5 = 64.
		if (speed < 4F)
			yawSpeed = 8F * steerInput * speed;
		else
			yawSpeed = (float) Math.sqrt(4F / speed) * (8F * steerInput * speed);
		turnRate = -(400f * steerInput) / (1.0F + 0.5F * speed);
		if (speed > 0.0F && speed < 0.05F)
			speed = 0.0F;
		if (yawSpeed > -0.01f && yawSpeed < 0.01f)
			yawSpeed = 0.0F;
		if (Math.abs(speed) < 0.1F)
			yawSpeed = 0.0F;
		// heading holds only this frame's turn, applied below as an incremental rotation of
		// forward.
		heading = dt * yawSpeed;
		spinAngle = yawSpeed * 3.5E-04f * speed * speed;
		position[0] += dt * speed * forward[0];
		position[2] += dt * speed * forward[2];
		// The node is re-found after moving so that height and boundary clipping use the node at
		// the new position.
		segment = game.trackMap.findNearestNode(segment, position, searchRange);
		position[1] = segment.evaluate(position);
		// A non-zero result means the car crossed a boundary. hitPoint, enlarged by 5%, is added
		// to position as the correction. heading is nudged in proportion to speed², with the sign
		// taken from hitResult and from whether the car faces along hitDirection.
		int hitResult = game.trackMap.clipToBoundary(segment, position, hitPoint, hitNormal, hitDirection);
		if (hitResult != 0)
		{
			VectorMath.scaleInPlace(hitPoint, 1.05F);
			VectorMath.addInPlace(position, hitPoint);
			float side = VectorMath.dot(forward, hitNormal);
			float front = VectorMath.dot(forward, hitDirection);
			// nextInt(3) - 1 gives -1, 0 or 1, so a wall hit may jolt the roll either way or not
			// at all.
			spinAngle += 0.2f * speed * (game.random.nextInt(3) - 1);
			heading += (front < 0.0F ? -(float) hitResult : hitResult) * dt * 0.3F * speed * speed * side;
			speed -= dt * (speed * 0.5F);
			if (speed < 0.0F)
				speed = 0.0F;
		}
		if (spinAngle > 10F)
			spinAngle = 10F;
		else if (spinAngle < -10F)
			spinAngle = -10F;
		// Wraps the per-frame turn into 0..360, so -2 becomes 358, the same rotation.
		if (heading > 360F)
			heading -= 360F;
		else if (heading < 0.0F)
			heading += 360F;
		sharedOrientation.setRotationY(heading);
		// forward is rotated in place, and updateOrientation renormalises it afterwards.
		sharedOrientation.transformPoint(forward);
		trackOffset = computeTrackOffset();
	}
	
	public void updateFollow(float dt)
	{
		// A car with no top speed that is standing still does nothing.
		if (maxSpeed == 0.0F && speed == 0.0F)
			return;
		speedCorrection = 0.0F;
		tmpForward[0] = forward[0];
		tmpForward[1] = 0;
		tmpForward[2] = forward[2];
		VectorMath.normalize(tmpForward);
		// Aim point 10 units ahead along the horizontal heading; its lane offset drives both speed
		// and steering.
		lookaheadPoint[0] = position[0] + 10F * tmpForward[0];
		lookaheadPoint[1] = position[1];
		lookaheadPoint[2] = position[2] + 10F * tmpForward[2];
		lookaheadSegment = game.trackMap.findNearestNode(lookaheadSegment, lookaheadPoint, searchRange);
		trackOffset = segmentDistance(lookaheadSegment, lookaheadPoint);
		deviation = trackOffset - (baseOffset + speedCorrection);
		// Target speed falls with lane error: maxSpeed 12 and deviation 4 give 10, plus
		// speedBonus.
		maxAllowedSpeed = (maxSpeed - 0.5F * Math.abs(deviation)) + speedBonus;
		if (speed < maxAllowedSpeed)
			speed += dt * 6F;
		else
			speed *= 0.95F;
		position[0] += dt * speed * tmpForward[0];
		position[2] += dt * speed * tmpForward[2];
		segment = game.trackMap.findNearestNode(segment, position, searchRange);
		position[1] = segment.evaluate(position);
		// Side correction grows with speed and deviation and is applied along segment.leftNormal,
		// bending the aim point back toward the lane.
		lateralForce = speed * 0.02F * deviation;
		// Example: speed 10 and deviation 2 give a shift of 0.4 along leftNormal.
		VectorMath.scale(rotAxis, segment.leftNormal, lateralForce);
		if (driftTimer < 0.0F)
		{
			VectorMath.add(tempVector1, lookaheadPoint, rotAxis);
			VectorMath.subtract(forward, tempVector1, position);
			VectorMath.normalize(forward);
		}
		else
		{
			driftTimer -= dt;
		}
		speedDelta = 0.0F;
		// Lean comes from last frame's side axis dotted with the new heading, so sharper turns
		// roll further.
		spinAngle = 35F * VectorMath.dot(sideVector, forward);
	}

	/**
	 * Knocked state. The node is looked up before moving, so height comes from last frame's node.
	 * Speed falls 4 per second to 0. When stateTimer runs out the car goes back to following. If
	 * it gets more than 1 unit past either boundary plane first, it enters recovery type 0 and
	 * scores a pending hit once.
	 */
	public void updateJump(float dt)
	{
		segment = game.trackMap.findNearestNode(segment, position, searchRange);
		position[0] += dt * speed * forward[0];
		position[2] += dt * speed * forward[2];
		position[1] = segment.evaluate(position);
		stateTimer -= dt;
		if (state == 2)
			if (speed > 0.0f)
			{
				speed -= 4F * dt;
			}
			else
			{
				speed = 0.0F;
			}
		if (stateTimer < 0.0F)
		{
			state = 1;
			hitPending = false;
		}
		else
		if (VectorMath.dotPlusOffset(segment.rightNormal, segment.rightOffset, position) < -1F || VectorMath.dotPlusOffset(segment.leftNormal, segment.leftOffset, position) < -1F)
		{
			state = 6;
			jumpType = 0;
			if (hitPending && !soundPlayed)
			{
				soundPlayed = true;
				game.addHitBonus(speed);
				hitPending = false;
			}
		}
	}
	
	/**
	 * Spins the car to a stop at 10 per second of deceleration. Type 1 turns forward by
	 * sign(steerInput)·speed·2 per frame while moving along driftDirection. Type 0 winds
	 * spinCounter against the sign of trackOffset and bounces rideHeight. The int cast truncates
	 * toward zero, so small steps can vanish.
	 */
	public void updateRecover(float dt)
	{
		if (speed > 0.0F)
		{
			speed -= dt * 10F;
		}
		else
		{
			speed = 0.0F;
		}
		if (jumpType == 1)
		{
			sharedOrientation.setRotationY(VectorMath.sign(steerInput) * (speed * 2.0F));
			sharedOrientation.transformPoint(forward);
			position[0] += dt * speed * driftDirection[0];
			position[2] += dt * speed * driftDirection[2];
		}
		else
		{
			spinCounter = (int) ((float)spinCounter - (VectorMath.sign(trackOffset) * (speed * dt * 30F)));
			spinAngle = spinCounter;
			position[0] += dt * speed * forward[0];
			position[2] += dt * speed * forward[2];
			rideHeight += Math.abs((speed * 0.1F) * (float)Math.sin(Math.toRadians(spinCounter * 0.5F)));
		}
		// Height is evaluated on the previous node before the node search.
		position[1] = segment.evaluate(position);
		segment = game.trackMap.findNearestNode(segment, position, searchRange);
		trackOffset = computeTrackOffset();
		// Non-aggressive cars that slow below 0.5 get state -1, which no case in update handles,
		// so they stop moving.
		if (!isAggressive && speed < 0.5F)
			state = -1;
	}
	
	/**
	 * Ballistic flight with gravity 8 per second² and horizontal damping of 0.97 per frame. Pitch
	 * and roll tumble at 120 per second through yawCounter and spinCounter. Once below the surface
	 * the car is placed back on the track near the camera node.
	 */
	public void updateFalling(float dt)
	{
		if (position[1] < segment.evaluate(position))
		{
			placeOnTrack(game.cameraNode.index, game.random.nextInt(2), -1);
		}
		else
		{
			position[0] += dt * velocity[0];
			position[1] += dt * velocity[1];
			position[2] += dt * velocity[2];
			segment = game.trackMap.findNearestNode(segment, position, searchRange);
			velocity[0] *= 0.97F;
			velocity[1] -= dt * 8F;
			velocity[2] *= 0.97F;
			yawCounter = (int) ((float)yawCounter - dt * 120F);
			spinCounter = (int) ((float)spinCounter - dt * 120F);
			speedDelta = yawCounter;
			spinAngle = spinCounter;
		}
	}
	
	/**
	 * Forward spins by 50·speed·dt while the car slides along driftDirection, plus a quarter of
	 * segment.side against the steer sign. Speed below zero rises 5 per second; otherwise it is
	 * set to 0. Crossing a boundary plane moves the car to recovery type 1. A negative speed is
	 * made positive with driftDirection reversed, so travel keeps the same way.
	 */
	public void updateSideSwipe(float dt) {
		sharedOrientation.setRotationY(VectorMath.sign(steerInput) * (dt * speed * 50F));
		sharedOrientation.transformPoint(forward);
		VectorMath.scale(tempVector1, segment.side, -VectorMath.sign(steerInput) * 0.25F);
		VectorMath.add(tempVector2, driftDirection, tempVector1);
		position[0] += dt * speed * tempVector2[0];
		position[2] += dt * speed * tempVector2[2];
		position[1] = segment.evaluate(position);
		if (speed < 0.0F)
			speed += 5F * dt;
		else
			speed = 0.0F;
		segment = game.trackMap.findNearestNode(segment, position, searchRange);
		trackOffset = computeTrackOffset();
		if (hitPending && VectorMath.dotPlusOffset(segment.rightNormal, segment.rightOffset, position) < -1.0F || VectorMath.dotPlusOffset(segment.leftNormal, segment.leftOffset, position) < -1F)
		{
			game.addHitBonus(speed);
			hitPending = false;
			state = 6;
			countdown = 2F;
			jumpType = 1;
			if (speed < 0.0F)
			{
				speed *= -1F;
				VectorMath.scaleInPlace(driftDirection, -1F);
			}
		}
	}
	
	/**
	 * Visits each unordered pair once with the lower index as the acting car, so only that car's
	 * isAggressive decides launches and side-swipes. Positions are snapshotted afterwards for the
	 * next frame.
	 */
	public static void collideAll(float dt, boolean flag)
	{
		outerIndex = 0;
		while (outerIndex < vehicles.size())
		{
			innerIndex = outerIndex + 1;
			while (innerIndex < vehicles.size())
			{
				((RacingCar)vehicles.elementAt(outerIndex)).collideWith((RacingCar)vehicles.elementAt(innerIndex), dt, flag);
				innerIndex++;
			}
			outerIndex++;
		}
		outerIndex = 0;
		while (outerIndex < vehicles.size())
		{
			RacingCar vehicle = (RacingCar)vehicles.elementAt(outerIndex);
			VectorMath.copy(vehicle.lastPosition, vehicle.position);
			outerIndex++;
		}
	}
	
	public void collideWith(RacingCar other, float dt, boolean allowFalling)
	{
		int collisionCount = 0;
		boolean causeFall = isAggressive && allowFalling;
		// Airborne cars never collide.
		if (state == 7 || other.state == 7)
			return;
		// Checks only cars whose nodes are within one index of each other, and loops at most five
		// times, each pass pushing the pair 0.1 apart.
		while (Math.abs(game.trackMap.wrapDistance(segment.index, other.segment.index)) <= 1) 
		{
			VectorMath.subtract(relativePos, other.position, position);
			lateralForce = VectorMath.squaredLengthXZ(relativePos);
			// Coarse cutoff on squared distance: half lengths 2 and 2 give 32, about 5.66 units.
			float radius = 2.0F * (halfLength + other.halfLength) * (halfLength + other.halfLength);
			if (lateralForce > radius)
				break;
			// separating-axis tests along both cars' side and forward axes
			if (Math.abs(VectorMath.dot(sideAxis, relativePos)) > (halfWidth + other.halfWidth * Math
					.abs(VectorMath.dot(sideAxis, other.sideAxis)))
					+ other.halfLength * Math.abs(VectorMath.dot(sideAxis, other.forwardBase)))
			{
				break;
			}
			if (Math.abs(VectorMath.dot(forwardBase, relativePos)) > (halfLength + other.halfWidth * Math.abs(VectorMath.dot(
					forwardBase, other.sideAxis)))
					+ other.halfLength * Math.abs(VectorMath.dot(forwardBase, other.forwardBase)))
			{
				break;
			}
			if (Math.abs(VectorMath.dot(other.sideAxis, relativePos)) > (other.halfWidth + halfWidth * Math.abs(VectorMath.dot(
					other.sideAxis, sideAxis)))
					+ halfLength * Math.abs(VectorMath.dot(other.sideAxis, forwardBase)))
			{
				break;
			}
			if (Math.abs(VectorMath.dot(other.forwardBase, relativePos)) > (other.halfLength + halfWidth * Math.abs(VectorMath.dot(
					other.forwardBase, sideAxis)))
					+ halfLength * Math.abs(VectorMath.dot(other.forwardBase, forwardBase)))
			{
				break;
			}
			// An aggressive car with falling allowed launches the other along its own heading. The
			// heading is turned by a random -30..29, scaled to 1.25·speed and given upward speed
			// 8. The other car returns to its last snapshot, then the method exits.
			if (causeFall)
			{
				other.state = 7;
				VectorMath.copy(other.velocity, forward);
				sharedOrientation.setRotationY(-30 + game.random.nextInt(60));
				sharedOrientation.transformPoint(other.velocity);
				VectorMath.scaleInPlace(other.velocity, speed * 1.25F);
				other.velocity[1] = 8F;
				VectorMath.copy(other.position, other.lastPosition);
				game.addHitBonus(speed);
				return;
			}
			// impulse is set only inside the loop, and the block after the loop runs only when at
			// least one pass reached here.
			VectorMath.scale(scaledForward, forward, speed);
			VectorMath.scale(scaledOther, other.forward, other.speed);
			VectorMath.subtract(impulse, scaledForward, scaledOther);
			impulseMagnitude = VectorMath.length(impulse);
			// Push direction comes from the previous-frame snapshots, flattened and normalised.
			VectorMath.subtract(relativePos, other.lastPosition, lastPosition);
			relativePos[1] = 0.0F;
			VectorMath.normalize(relativePos);
			VectorMath.scale(tempVector1, relativePos, 0.1F);
			VectorMath.addInPlace(other.position, tempVector1);
			VectorMath.subtractInPlace(position, tempVector1);
			// Nearly parallel cars blend headings: this one becomes (3·own + other)/4, then the
			// other becomes 0.33·(2·other + this one's new heading).
			if (VectorMath.dot(forward, other.forward) > 0.5F)
			{
				VectorMath.scale(tempVector1, forward, 3F);
				VectorMath.addInPlace(tempVector1, other.forward);
				VectorMath.scaleInPlace(tempVector1, 0.25F);
				VectorMath.copy(forward, tempVector1);
				VectorMath.scale(tempVector1, other.forward, 2F);
				VectorMath.addInPlace(tempVector1, forward);
				VectorMath.scaleInPlace(tempVector1, 0.33F);
				VectorMath.copy(other.forward, tempVector1);
			}
			else
			if (isAggressive && speed > 10F && VectorMath.dot(forward, other.forward) < 0.0F)
			{
				if (other.state != 8)
					other.hitPending = true;
				other.state = 8;
				VectorMath.copy(other.driftDirection, other.forward);
				if (VectorMath.dot(relativePos, sideAxis) > 0.0F)
				{
					other.steerInput = -1F;
				}
				else
				{
					other.steerInput = 1.0F;
				}
			}
			if (++collisionCount >= 5)
				break;
		}
		if (collisionCount != 0)
		{
			// Speed changes along the relative-velocity direction: 0.5 and 0.85 for opposing
			// headings, 0.7 and 0.7 otherwise.
			VectorMath.normalize(impulse);
			if (other.state == 1)
				other.state = 2;
			float side = VectorMath.dot(forward, other.forward);
			if (side < 0.0F)
			{
				speed -= VectorMath.dot(forward, impulse) * 0.5f * impulseMagnitude;
				other.speed += VectorMath.dot(other.forward, impulse) * 0.85f * impulseMagnitude;
			}
			else
			{
				speed -= VectorMath.dot(forward, impulse) * 0.7F * impulseMagnitude;
				other.speed += VectorMath.dot(other.forward, impulse) * 0.7F * impulseMagnitude;
			}
			// Restarts the other car's knocked timer; a following car was moved into the knocked
			// state just above.
			other.stateTimer = 2.0F;
			if (isAggressive)
				other.hitPending = true;
			else 
			if ((hitPending || other.hitPending) && !soundPlayed && !other.soundPlayed && side < 0.0F)
			{
				soundPlayed = true;
				other.soundPlayed = true;
				game.addHitBonus(2.0F * impulseMagnitude);
			}
			updateOrientation();
			other.updateOrientation();
		}
	}
	
	public void updateOrientation()
	{
		// Smooths the up vector: after n frames on a new node, 0.75ⁿ of the old normal remains
		// before renormalising.
		upAxis[0] = 0.25F * (segment.up[0] + 3F * surfaceNormal[0]);
		upAxis[1] = 0.25F * (segment.up[1] + 3F * surfaceNormal[1]);
		upAxis[2] = 0.25F * (segment.up[2] + 3F * surfaceNormal[2]);
		if (Math.abs(upAxis[0]) < 1e-010F)
			upAxis[0] = 0.0F;
		if (Math.abs(upAxis[2]) < 1e-010F)
			upAxis[2] = 0.0F;
		VectorMath.normalize(upAxis);
		VectorMath.copy(forwardBase, forward);
		VectorMath.copy(surfaceNormal, upAxis);
		// Gram-Schmidt style: side is up × forward, then forward is rebuilt as side × up, leaving
		// three orthogonal unit axes.
		VectorMath.cross(sideAxis, upAxis, forward);
		VectorMath.normalize(sideAxis);
		VectorMath.cross(forward, sideAxis, upAxis);
		VectorMath.normalize(forward);
		sharedOrientation.setAxes(sideAxis, upAxis, forward);
		climbFactor = VectorMath.dot(segment.direction, forward);
		VectorMath.copy(sideVector, sideAxis);
		rotationMatrix.reset();
		rotationMatrix.multiply(sharedOrientation);
		rotationMatrix.rotateX(speedDelta);
		rotationMatrix.rotateZ(spinAngle);
		worldMatrix.reset();
		worldMatrix.translate(position[0], position[1] + rideHeight, position[2]);
		worldMatrix.multiply(rotationMatrix);
	}
	
	/**
	 * Basis uses the node's up rather than the smoothed one. It sits at position without
	 * rideHeight, so the shadow stays flat on the track.
	 */
	public void updateShadow()
	{
		VectorMath.cross(tmpRight, segment.up, forward);
		VectorMath.normalize(tmpRight);
		VectorMath.cross(tmpForward, tmpRight, segment.up);
		VectorMath.normalize(tmpForward);
		shadowMatrix.setAxes(tmpRight, tmpUp, tmpForward);
		shadowMatrix.setTranslation(position[0], position[1], position[2]);
	}
	
	public void chooseAvoidance(RacingCar other)
	{
		// The node index gap the shorter way around a closed track: with 200 points, 190 becomes
		// -10.
		int delta = game.trackMap.wrapDistance(segment.index, other.segment.index);
		// When the other car moves faster than 2, this car is re-placed 10 nodes away, in the lane
		// matching the other's direction, once delta leaves the window for that direction. A slow
		// other car triggers a random re-placement only beyond ±12.
		if (other.speed > 2.0F)
		{
			if (other.climbFactor > 0.0F) 
			{
				if (delta > 12 || delta < -3) 
				{
					placeOnTrack(other.segment.index, 1, 1);
				}
			} 
			else
			{
				if (delta < -12 || delta > 3)
				{
					placeOnTrack(other.segment.index, 0, 0);
				}
			}
		} 
		else if (delta > 12 || delta < -12) 
		{
			placeOnTrack(other.segment.index, game.random.nextInt(2), -1);
		}
	}
	
	/**
	 * Direction 0 targets 10 nodes lower, wrapping: with 200 nodes, index 5 gives 195. Otherwise
	 * it targets 10 higher modulo nodeCount. game.opponentNear randomises the lane; otherwise
	 * preferredLane applies, with -1 meaning the default for that direction.
	 */
	public void placeOnTrack(int segmentIndex, int direction, int preferredLane)
	{
		int targetIndex;
		state = 1;
		// resetState runs before segment is assigned, so its nearest-node search only happens when
		// segment is still null.
		resetState();
		if (direction == 0)
		{
			targetIndex = segmentIndex - 10;
			if (targetIndex < 0)
				targetIndex += game.trackMap.nodeCount;
			if (game.opponentNear)
				lane = game.random.nextInt(2);
			else
			if (preferredLane == -1)
				lane = 0;
			else
				lane = preferredLane;
		}
		else
		{
			targetIndex = (segmentIndex + 10) % game.trackMap.nodeCount;
			if (game.opponentNear)
				lane = game.random.nextInt(2);
			else
			if (preferredLane == -1)
				lane = 1;
			else
				lane = preferredLane;
		}
		segment = game.trackMap.nodes[targetIndex];
		VectorMath.copy(surfaceNormal, segment.up);
		VectorMath.copy(forward, segment.direction);
		if (lane == 1)
		{
			forward[0] = -forward[0];
			forward[1] = -forward[1];
			forward[2] = -forward[2];
		}
		updateLanePosition();
		// moveTo has just set trackOffset, so the follow AI starts holding the lane it was placed
		// in.
		baseOffset = trackOffset;
		// Picks one of models 1 to 3 along with its matching box size and height.
		int modelIndex = 1 + game.random.nextInt(3);
		model = game.carModels[modelIndex];
		setDimensions(game.carHalfWidths[modelIndex], game.carHalfLengths[modelIndex], game.carHeights[modelIndex]);
	}
	
	public void updateLanePosition()
	{
		// Places the car 85% (lane 0) or 15% of the way from segment.leftEdge toward
		// segment.rightEdge.
		float tempVector[] = new float[3];
		VectorMath.subtract(tempVector, segment.rightEdge, segment.leftEdge);
		if (lane == 0)
		{
			VectorMath.scaleInPlace(tempVector, 0.85F);
		}
		else
		{
			VectorMath.scaleInPlace(tempVector, 0.15f);
		}
		VectorMath.addInPlace(tempVector, segment.leftEdge);
		// Only x and z are used; moveTo recomputes the height and the node.
		moveTo(tempVector[0], tempVector[2]);
	}
	
	
}
