/**
 * State tables of the level objects, by row (BoardState.lookupRow; applyAction picks the row by
 * object type). A row is a run of 7-int records:
 * [0] state id (category + action), [1] follow-on id (-1 none), [2] animation id,
 * [3] duration in ms or a code below, [4] entry x velocity, [5] entry y velocity, [6] flags.
 * Only the rows of the object types in the shipped level (and of what they spawn) are filled;
 * the others are null, which setStateTable treats as "no table".
 */
interface ConstantTables2 {
    /** Field 2: keep the current animation. Fields 4 and 5: keep the current velocity. */
    int KEEP = -86065491;
    /** Follow-on: remove the object (category 0x29C0000 ends in deactivate(true)). */
    int GONE = 0x29C0000;
    /** Duration: never times out; the type's code or an event leaves the state. */
    int FOREVER = -10001;
    /** Duration: ends when the animation has played once. */
    int ANIM_DONE = -10000;
    /** Duration: ends once velocityY >= 0 (the top of a jump). */
    int APEX = -10009;

    /** Player categories. */
    int GROUND = 0x10000;
    /**
     * Categories step by 0x10000, so an action stays below 0x10000 to keep its category; AIR + 209
     * is 0x200D1.
     */
    int AIR = 0x20000;
    /**
     * Both HELD states, HELD + 10 and HELD + 406, are followed by the spring launch AIR + 215.
     */
    int HELD = 0x30000;
    int DEAD = 0x50000;
    /**
     * Form 557 also uses SWIM ids (321 to 326), so its swimming shares this category with the
     * plain swim states.
     */
    int SWIM = 0x70000;
    /** Player category: a power-up form, with the energy bar (powerUpEnergy) that runs it. */
    int FORM = 0xB0000;
    /** Type 11 category: a collected item flying to the HUD. */
    int TO_HUD = 0xA0000;

    /**
     * The row index is the position in this array, not the object type: type 7 is row 4 and type
     * 56 is row 11. Inserting or removing a row moves every later one, which is why the null row 1
     * stays to hold the others in place.
     */
    int[][] allTables = {
        // 0: type 1, the player. Gravity comes from status 4 (layout flags), so no record needs
        // flag 0x10. Ground states are left by tick(); air states end on landing (handleEvent 5).
        {
            GROUND + 0, -1, 0, FOREVER, 0, KEEP, 0,                     // idle
            GROUND + 1, GROUND + 2, 1, FOREVER, KEEP, KEEP, 0,          // walk; accelerate() -> run
            GROUND + 2, GROUND + 20, 2, FOREVER, KEEP, KEEP, 0,         // run
            GROUND + 4, GROUND + 5, 5, 100, KEEP, KEEP, 0,              // crouch down
            GROUND + 5, GROUND + 6, 6, FOREVER, KEEP, KEEP, 0,          // crouched, until down is released
            GROUND + 6, GROUND + 0, 5, 100, KEEP, KEEP, 0,              // stand up
            GROUND + 20, GROUND + 0, 3, FOREVER, KEEP, KEEP, 0,         // skid; decelerate() -> idle
            GROUND + 26, GROUND + 1, 4, 150, KEEP, KEEP, 0x4,           // turn while skidding, mirrored at the end
            GROUND + 27, GROUND + 0, 19, 400, KEEP, KEEP, 0,            // throw (anim 19: hit box 1 places the projectile)
            AIR + 16, AIR + 209, 16, FOREVER, -40960, -61440, 0,        // hurt, knocked back
            AIR + 27, AIR + 209, 20, 400, KEEP, KEEP, 0,                // throw in the air
            AIR + 201, AIR + 203, 11, 50, KEEP, -102400, 0,             // jump start
            AIR + 203, AIR + 208, 12, APEX, KEEP, -102400, 0,           // jump, rising (up held: higher)
            AIR + 204, AIR + 206, 11, 50, KEEP, -102400, 0,             // running jump start
            AIR + 206, AIR + 208, 12, APEX, KEEP, -102400, 0,           // running jump, rising
            AIR + 208, AIR + 209, 14, 200, KEEP, KEEP, 0,               // top of the jump
            AIR + 209, GROUND + 20, 15, FOREVER, KEEP, KEEP, 0,         // falling; landing takes the follow-on
            AIR + 211, AIR + 208, 13, APEX, KEEP, -92160, 0,            // second jump, straight
            AIR + 212, AIR + 208, 13, APEX, KEEP, -92160, 0,            // second jump, forward
            AIR + 214, AIR + 208, 17, APEX, KEEP, -92160, 0,            // bounce off a stomped enemy
            AIR + 215, AIR + 208, 17, APEX, KEEP, -107520, 0,           // spring launch (the spring sets vy -163840)
            AIR + 216, AIR + 208, 21, FOREVER, KEEP, KEEP, 0,           // glide while a key is held
            AIR + 39, AIR + 209, 16, 800, 0, 0, 0,                      // hurt by a type 37 or 77, or a charged type 10 (sub-type 7): held (no gravity), then falls
            AIR + 218, AIR + 209, 22, FOREVER, KEEP, KEEP, 0,           // dive (down held in the air)
            AIR + 220, AIR + 209, 22, FOREVER, KEEP, KEEP, 0,           // dive through broken tiles
            HELD + 10, AIR + 215, 23, 1000, 0, 0, 0,                    // pressed on a spring until it releases
            DEAD + 28, GONE, 24, 2500, 0, -81920, 0x2000,               // dead: hop, fall through (no status 8), removed
            GROUND + 15, GROUND + 0, 19, 300, 0, KEEP, 0,               // fire beside a type-13 sack: it opens
            GROUND + 13, GROUND + 14, 25, 500, 0, 0, 0x1,               // into a door, which moves the player (no tick)
            GROUND + 14, GROUND + 0, 26, 300, 0, 0, 0x1,                // out of the exit door, which then hides
            0x90000 + 500, 0x90000 + 501, 30, FOREVER, KEEP, KEEP, 0,   // pulled to a swing anchor (type 63 steers)
            0x90000 + 501, 0x90000 + 503, 31, FOREVER, 0, 0, 0,         // swinging round it; up lets go
            0x90000 + 503, AIR + 209, 32, FOREVER, 0, 0, 0,             // laps used up: spun into it
            AIR + 207, AIR + 208, 12, APEX, KEEP, KEEP, 0,              // let go: flung along the swing
            0x80000 + 44, 0x80000 + 45, 40, 300, KEEP, KEEP, 0,         // caught by a type-57 shot (pushed back)
            0x80000 + 45, 0x80000 + 46, 41, 3000, 0, KEEP, 0,           // in the bubble; each fire press takes 1 s off
            0x80000 + 46, AIR + 209, 42, 300, 0, -40960, 0,             // the bubble pops
            GROUND + 49, -1, 49, FOREVER, 0, 0, 0,                      // held by a launcher (type 81), no gravity
            AIR + 51, -1, 51, FOREVER, KEEP, KEEP, 0,                   // flung by it: flies without gravity until it meets something (-> 16)
            GROUND + 47, GROUND + 0, 47, FOREVER, 0, 0, 0,              // working a switch (the switch lets go)
            AIR + 221, AIR + 209, 21, 300, 0, 0, 0,                     // gravity turns over (no gravity meanwhile)
            // Power-up 1 (grantPowerUp(1)): updateAction turns these requests into 401..407.
            GROUND + 400, GROUND + 401, 0, 300, 0, KEEP, 0,             // it begins
            GROUND + 401, -1, 0, FOREVER, 0, KEEP, 0,                   // stand (for 0, 20); forward walks, back turns
            GROUND + 402, -1, 1, FOREVER, 30720, KEEP, 0,               // walk while forward is held
            GROUND + 408, -1, 1, FOREVER, KEEP, KEEP, 0,                // push through breakable tiles
            AIR + 403, GROUND + 20, 12, FOREVER, KEEP, -102400, 0,      // jump (for 201..203), floating; tick() -> 405
            AIR + 404, GROUND + 20, 12, FOREVER, KEEP, -102400, 0,      // running jump (for 204..206)
            AIR + 405, GROUND + 20, 15, FOREVER, KEEP, KEEP, 0,         // falling slowly (for 209)
            HELD + 406, AIR + 215, 23, 1000, 0, 0, 0,                   // on a spring (for 10)
            AIR + 407, GROUND + 20, 17, FOREVER, KEEP, -107520, 0,      // spring launch (for 215)
            // Form 551 (event 13 from a type-64 beam, sprite group 22): flies while its energy
            // (powerUpEnergy, 4 off every 150 ms) lasts, then 555 gives the player sprite back.
            FORM + 551, FORM + 554, 0, 300, 0, 0, 0,                    // it begins
            FORM + 554, -1, 0, FOREVER, KEEP, KEEP, 0,                  // flying: up and down steer
            FORM + 555, AIR + 209, 0, 200, KEEP, KEEP, 0,               // energy out: back to the player, falling
            FORM + 556, AIR + 16, 0, 100, KEEP, KEEP, 0,                // hurt in the form
            GROUND + 43, GROUND + 0, 43, ANIM_DONE, KEEP, KEEP, 0,      // throw back a caught shot (hit box 1 lets it go)
            AIR + 43, AIR + 209, 44, ANIM_DONE, KEEP, KEEP, 0,          // throw back a caught shot in the air
            // Swimming (category 0x70000; water zones, type 51, give the water line waterSurfaceY).
            SWIM + 304, SWIM + 300, 60, FOREVER, KEEP, KEEP, 0,         // in: sinking, until a key is held
            SWIM + 300, -1, 61, FOREVER, KEEP, KEEP, 0,                 // swim: left, right, down
            SWIM + 301, AIR + 209, 62, APEX, KEEP, KEEP, 0,             // up stroke (out of the water, up lifts 30 px); then falls
            SWIM + 302, SWIM + 300, 0, FOREVER, KEEP, KEEP, 0,          // on a type-2 floor, until off it
            SWIM + 303, SWIM + 300, 63, 150, KEEP, KEEP, 0x4,           // turn, mirrored at the end
            SWIM + 4, SWIM + 300, 5, 100, KEEP, KEEP, 0,                // down on the floor
            // Level passed (debug Pass Level): runs on until out of view, no gravity, the camera holds;
            // entry sets 500 ms (unless counters[7]); leaving it enters screen 17, the next stage.
            AIR + 52, AIR + 209, 2, 500, KEEP, KEEP, 0,
            // Throws by shot (tick(): the projectile leaves from hit box 1 of 19 / 20): with Power Up
            // (bonusReady) 9 and projectile 2000, power-up 2 53 and 2006, power-up 3 54 and 2002.
            GROUND + 9, GROUND + 0, 19, 400, KEEP, KEEP, 0,
            AIR + 9, AIR + 209, 20, 400, KEEP, KEEP, 0,
            GROUND + 53, GROUND + 0, 19, 400, KEEP, KEEP, 0,
            AIR + 53, AIR + 209, 20, 400, KEEP, KEEP, 0,
            GROUND + 54, GROUND + 0, 19, 400, KEEP, KEEP, 0,
            AIR + 54, AIR + 209, 20, 400, KEEP, KEEP, 0,
            // On a shape of flag 0x20: landed on it (18), or met its side (42: kept off 209, so it slides
            // down the side for 400 ms; a jump key leaves it, a diagonal one in 207).
            GROUND + 18, GROUND + 0, 33, 300, 0, KEEP, 0,
            GROUND + 42, AIR + 209, 34, 400, 0, 0, 0,
            GROUND + 41, GROUND + 0, 6, FOREVER, 0, KEEP, 0x2,           // landed from a dive on level ground: while down is held
            // Power-up 3 (isPowerUp(3)), falling against a wall: holds it, no gravity, while the
            // wall is met each frame (counters[8]; else 209); down slides (56), released holds again.
            GROUND + 55, -1, 35, FOREVER, KEEP, 0, 0,
            GROUND + 56, GROUND + 55, 36, FOREVER, KEEP, 30720, 0,
            AIR + 50, AIR + 209, 12, FOREVER, KEEP, KEEP, 0,            // relaunched by an item (2022) while launched (51): no gravity; any contact hurts
            // Form 550 (event 13 from a type-64 beam with attributes[9] 1, sprite group 5): walks
            // (553, animations 0 and 1 set by the code) while its energy (4 off every 150 ms) lasts.
            FORM + 550, FORM + 552, 0, 300, 0, KEEP, 0,                  // it begins
            FORM + 552, -1, 0, FOREVER, 0, KEEP, 0,                      // stands, until left or right
            FORM + 553, -1, 0, FOREVER, KEEP, KEEP, 0,                   // walks while forward is held, turns on back
            // Form 557 (item 2030 taken while swimming, sprite group 54, no gravity): swims in
            // 325 / 321 (power-up 4), dashes in 326 / 323 / 324 (power-up 5).
            FORM + 557, SWIM + 325, 0, 300, 0, 0, 0,                     // it begins
            SWIM + 325, SWIM + 321, 0, FOREVER, KEEP, KEEP, 0,           // still, until it moves
            SWIM + 321, SWIM + 325, 0, FOREVER, KEEP, KEEP, 0,           // swims: forward, up, down; back turns (322), fire dashes (326)
            SWIM + 322, SWIM + 321, 0, 150, 0, KEEP, 0x4,                // turn, mirrored at the end
            SWIM + 326, SWIM + 323, 1, 150, 0, 0, 0,                     // dash: gathers
            SWIM + 323, SWIM + 324, 1, 600, KEEP, 0, 0,                  // dash: up to speed, breaking what it meets
            SWIM + 324, SWIM + 321, 1, FOREVER, KEEP, 0, 0,              // dash: eases to a stop (fire dashes again)
        },
        // 1: unused
        null,
        // 2: type 3, camera zones and the camera template
        {
            0, -1, KEEP, FOREVER, KEEP, KEEP, 0,                        // follow the player
            2, -1, KEEP, FOREVER, KEEP, KEEP, 0,                        // a zone with a path: the view runs along it (auto-scroll)
        },
        // 3: type 4, trigger zones; the type's code leaves each state: watch (condition by mode
        // attributes[8]), wait attributes[17], act (attributes[9]) every attributes[18].
        {
            0, 2000, KEEP, FOREVER, 0, 0, 0,                            // watch
            2000, 2001, KEEP, FOREVER, 0, 0, 0,                         // delay
            2001, 0, KEEP, FOREVER, 0, 0, 0,                            // act, then watch again
        },
        // 4: type 7, the player's five projectiles
        {
            0, -1, 40, FOREVER, 0, 0, 0x40,                             // idle, hidden (status 32)
            2001, 0, 40, 600, 61440, 0, 0,                              // thrown
            2000, 0, 40, FOREVER, 61440, 0, 0,                          // Power Up shot: through enemies, trailing, until out of view
            2006, 0, 41, FOREVER, 61440, 0, 0,                          // power-up 2 shot (bounds: hit box 1): as 2000, one at a time
            2002, 0, 40, 600, 61440, 0, 0,                              // power-up 3 shot: as thrown, but leaves no shell
        },
        // 5: type 10, enemy sub-types 0, 3 and 4
        {
            0, -1, 0, FOREVER, 7680, KEEP, 0x80,                        // walk, turning at attributes[7] and [9]
            1002, GONE, 1, 500, 0, KEEP, 0x1000,                        // stomped (status 128 off), then removed
            202, GONE, 0, 4000, KEEP, KEEP, 0x80,                       // a boss's shot, rolling to and fro in its region
            201, GONE, 0, 3000, KEEP, KEEP, 0x80,                       // boss 84's plain shot
            1, 0, 0, 600, 15360, KEEP, 0x80,                            // sub-type 3 sees the player: hurries
            200, 0, 0, 400, 0, KEEP, 0,                                 // sub-type 3 loses it: stops
        },
        // 6..10: type 10 sub-types 1, 2, 5, 6, 7
        // 6: type 10 sub-type 1: boss 84's bouncing shot
        {
            203, GONE, 0, 3000, KEEP, -61440, 0x80,
        },
        // 7: type 10 sub-type 2: off screen, a pointer at the screen edge shows its side
        {
            0, -1, 0, FOREVER, 7680, KEEP, 0x80,                        // walk, turning at attributes[7] and [9]
            203, 0, 1, 500, 0, KEEP, 0,                                 // hit: an item drops
            1002, GONE, 1, 500, 0, KEEP, 0x1000,                        // beaten, then removed
        },
        // 8: type 10 sub-type 5: walks attributes[16] x 100 ms (the code sets it), stops, thrusts:
        // in 11 its hit box 1 hurts the player
        {
            0, 10, 0, FOREVER, 7680, KEEP, 0x80,                        // walk, turning at attributes[7] and [9]
            10, 11, 2, 400, 0, KEEP, 0,                                 // stop
            11, 0, 3, 800, 0, KEEP, 0,                                  // thrust
            1002, GONE, 1, 500, 0, KEEP, 0x1000,                        // stomped, then removed
        },
        // 9: type 10 sub-type 7: walk 0 and hurry 1 last attributes[16] x 100 ms, charged 204
        // attributes[17] x 100 ms (the code sets them; at the end of 0 and 204 it picks 1, or 0
        // when attributes[9] is 0). Charged, a touch stuns the player (AIR + 39). A type-29
        // cannon holds it in 203 and charges it (204) after each shot.
        {
            0, 1, 0, FOREVER, 7680, KEEP, 0x80,                         // walk, turning at attributes[7] and [9]
            1, 204, 0, FOREVER, 15360, KEEP, 0x80,                      // hurry
            204, 1, 5, FOREVER, 0, KEEP, 0,                             // charged
            203, -1, 0, FOREVER, 0, KEEP, 0,                            // held by its cannon
            1002, GONE, 1, 500, 0, KEEP, 0x1000,                        // stomped, then removed
        },
        // 10: type 10 sub-type 6: a throw from ahead meets its shield (38)
        {
            0, -1, 0, FOREVER, 7680, KEEP, 0x80,                        // walk, turning at attributes[7] and [9]
            38, 0, 4, 500, 0, KEEP, 0,                                  // a throw met the shield
            1002, GONE, 1, 500, 0, KEEP, 0x1000,                        // stomped, then removed
        },
        // 11: type 56
        // 11: type 56, a minion summoned by boss 84: to its place round the boss (2002), waiting
        // (2003), sent at the player (2004), gone
        {
            0, -1, 1, FOREVER, 0, 0, 0,
            2002, 2003, 1, FOREVER, KEEP, KEEP, 0,
            2003, -1, 1, FOREVER, 0, 0, 0,
            2004, GONE, 1, FOREVER, KEEP, KEEP, 0,
            1002, GONE, 1, 300, 0, 0, 0x1000,                           // shot down
        },
        // 12: type 64, a beam from the device down to the ground; touching it gives a form
        {
            2002, -1, 0, FOREVER, 0, 0, 0,                              // on (attributes[9] 0: form 551)
        },
        // 13: type 11, items; applyAction enters the record whose animation is attributes[6]
        {
            2019, -1, 0, FOREVER, KEEP, KEEP, 0x100000,                 // ring, can be collected (status 128 on)
            2020, 2019, 0, 800, KEEP, KEEP, 0,                          // ring scattered by a hit
            TO_HUD + 2001, GONE, 0, FOREVER, KEEP, KEEP, 0,             // collected: flies to the HUD, then removed
            2014, 2015, 1, -10003, KEEP, KEEP, 0,                       // power-up item (spawnBomb kind 1), taken on touch
            2015, GONE, 1, 100, KEEP, KEEP, 0x1000,                     // taken: power-up 1 (grantPowerUp(1)), removed
            2024, 2025, 2, -10003, KEEP, KEEP, 0,                       // power-up 2 item (spawnBomb kind 2), taken on touch
            2025, GONE, 2, 100, KEEP, KEEP, 0x1000,                     // taken: power-up 2 (grantPowerUp(2)), removed at once
            2026, 2027, 3, -10003, KEEP, KEEP, 0,                       // power-up 3 item (spawnBomb kind 3), taken on touch
            2027, GONE, 3, 100, KEEP, KEEP, 0x1000,                     // taken: power-up 3 (grantPowerUp(3)), removed at once
            2029, 2030, 4, -10003, KEEP, KEEP, 0,                       // water form item, taken on touch
            2030, GONE, 4, 100, KEEP, KEEP, 0x1000,                     // taken: form 557 while the player swims, removed
            TO_HUD + 2022, GONE, 5, FOREVER, KEEP, KEEP, 0,             // five pieces out; relaunches a launched player (51) in 50
            TO_HUD + 2003, TO_HUD + 2003, KEEP, 100, KEEP, KEEP, 0,     // a piece of it: each entry sends a ring to the HUD, the tenth removes it
        },
        // 14: type 14, spring
        {
            0, 10, 0, FOREVER, 0, 0, 0,                                 // idle, until the player lands on it
            10, 11, 1, 150, 0, 0, 0,                                    // pressed
            11, 0, 2, 150, 0, 0, 0,                                     // leaving it launches the player
        },
        // 15: type 70, a low spring: as type 14, but leaving 11 launches the player less high
        {
            0, 10, 0, FOREVER, 0, 0, 0,                                 // idle, until the player lands on it
            10, 11, 1, 150, 0, 0, 0,                                    // pressed
            11, 0, 2, 150, 0, 0, 0,                                     // leaving it launches the player
        },
        // 16: type 16
        // 16: type 16, a shell left by a shot-down enemy
        {
            0, -1, 0, FOREVER, 0, KEEP, 0,
            2001, GONE, 0, 3000, 61440, KEEP, 0,                        // kicked by a throw, away from the player
            1001, GONE, 0, 200, 0, 0, 0,
            1002, GONE, 0, 200, 0, 0, 0,
        },
        // 17: type 6, effects from spawnShot (entered by animation id)
        {
            21, GONE, 21, ANIM_DONE, 0, 0, 0,                           // enemy stomped
            22, GONE, 22, ANIM_DONE, 0, 0, 0,                           // player hurt
            25, GONE, 25, ANIM_DONE, 0, 0, 0,                           // spring released
            2011, 2012, 26, FOREVER, 0, 0, 0x40,                        // off-screen pointer, hidden (refreshPointer)
            2012, -1, 26, FOREVER, 0, 0, 0,                             // pointer shown, pinned to the screen edge
        },
        // 18: type 5, checkpoint: saves (GameScreen.saveState) as it spawns, then is removed
        {
            2000, GONE, KEEP, 100, 0, 0, 0,
        },
        // 19: type 12, doors; entered by animation (attributes[6], or 36 for the stage doors 57..61),
        // flag 0x2 shows attributes[6] while waiting. -10003 ends when the player touches the door,
        // -10004 when it leaves; the code acts on up while the player is in front (2000, 2005).
        {
            0, 2000, 55, -10003, 0, 0, 0x2,                             // door
            2000, 0, 55, -10004, 0, 0, 0x2,                             // player in front: up leads to door attributes[7]
            2003, 2000, 55, FOREVER, 0, 0, 0,                           // the code moves the player
            2002, -1, 56, FOREVER, 0, 0, 0,                             // exit door, hidden until the player comes out
            2007, -1, 56, FOREVER, 0, 0, 0,                             // exit door made after it was used
            2011, -1, 56, FOREVER, 0, 0, 0x40,                          // exit door hidden again
            2004, 2005, 36, -10003, 0, 0, 0x2,                          // stage door
            2005, 2004, 36, -10004, 0, 0, 0x2,                          // player in front: up leaves for the stage
            2008, -1, 36, FOREVER, 0, 0, 0,                             // the code starts the chosen stage
        },
        // 20: type 88, entered by animation; its code keeps it hidden
        {
            0, -1, 0, FOREVER, 0, 0, 0,
        },
        // 21: type 21, entered by animation: 0 an item block, 7 a trigger bringing out objects
        // attributes[7..9] (hidden by layout flag 64) one by one. A throw or an attack on the block
        // (2002) empties it (2006) and a type 21 shows over it (2007): taken, it sets bonusReady
        // as it leaves 2009, then flies (2008) to a boss (target), or bounces off the view's sides
        // (counters[0] times, leaving a trail of 2010s) and is gone.
        {
            2002, -1, 0, FOREVER, 0, 0, 0,                              // block
            2006, -1, 1, FOREVER, 0, 0, 0,                              // emptied
            2007, 2009, 6, -10003, 0, 0, 0,                             // item over it, until the player touches it
            2009, 2008, 6, 100, 0, 0, 0,                                // taken
            2008, GONE, 8, FOREVER, 61440, 0, 0,                        // flying (the code ends it)
            2010, GONE, 8, ANIM_DONE, 0, 0, 0,                          // trail
            2000, 2001, 7, -10003, 0, 0, 0,                             // trigger, until the player touches it
            2001, GONE, 7, FOREVER, 0, 0, 0,                            // bringing out its objects (the code ends it)
        },
        // 22: type 13, a ring sack: a throw (handleEvent 2) or fire pressed beside it (the player
        // goes to GROUND + 15) takes the follow-on; entering 1003, 1004, 1005 and 1002 lets out 3,
        // 5, 10 and 15 rings. An attack from the air enters 1005 and then its follow-on.
        {
            0, 1003, 0, FOREVER, 0, KEEP, 0,                            // full
            1003, 1004, 1, FOREVER, 0, KEEP, 0,
            1004, 1005, 1, FOREVER, 0, KEEP, 0,
            1005, 1002, 1, FOREVER, 0, KEEP, 0,
            1002, GONE, 2, 1000, 0, KEEP, 0x1000,                       // empty, then removed
        },
        // 23: type 15, spawner: waits attributes[12] (set by the code), spawns on entering 2000
        {
            0, 2000, 0, FOREVER, 0, 0, 0,                               // wait
            2000, 0, 1, 500, 0, 0, 0,                                   // spawn
        },
        // 24: type 18, static terrain owning a shape
        {
            0, -1, KEEP, FOREVER, 0, 0, 0,                              // still; animation from attributes[6]
        },
        // 25: type 23, a bird: it rises (the code lifts it 80 a frame) until out of view; then
        // the code sets it at the left or top edge, flying in (19), until it shows (3)
        {
            2, 19, 0, -10013, KEEP, KEEP, 0,                            // rising, until out of view
            19, 3, 0, -10007, KEEP, KEEP, 0,                            // the code places it
            3, 2, 0, -10012, KEEP, KEEP, 0,                             // flying in, until it shows
        },
        // 26: type 24, a cloud drifting left (the code sets 5..15 px/s) until out of view; then
        // the code sets it past the view's right side (19), drifting in until it shows (3)
        {
            2, 19, 0, -10013, KEEP, KEEP, 0,
            19, 3, 0, -10007, KEEP, KEEP, 0,
            3, 2, 0, -10012, KEEP, KEEP, 0,
        },
        // 27: type 25, an energy gate, entered by animation: 0 crossed up or down, 1 sideways.
        // Leaving 2000 or 2001 refills a form's energy (powerUpEnergy) when the player, in a form,
        // moves across it (the code holds it otherwise).
        {
            2000, 2002, 0, -10003, 0, 0, 0,                             // until the player touches it
            2002, 2000, 0, -10004, 0, 0, 0,                             // until the player has left it
            2001, 2003, 1, -10003, 0, 0, 0,
            2003, 2001, 1, -10004, 0, 0, 0,
        },
        // 28: type 28, a plate: stood on (2000), it shows the platform attributes[8] (a type 28 of
        // animation 3: hidden 2005, 2003 showing, 2004 shown attributes[7] x 100 ms)
        {
            2000, 2001, 0, FOREVER, 0, 0, 0,                            // up, until the player stands on it
            2001, 2000, 1, 1000, 0, 0, 0,                               // pressed
            2005, -1, 3, FOREVER, 0, 0, 0x40,                           // platform hidden
            2003, 2004, 4, 300, 0, 0, 0,                                // showing
            2004, 2005, 3, FOREVER, 0, 0, 0,                            // shown (the code sets the time)
        },
        // 29: type 29, a cannon with a panel (attributes[14], a type 10 it brings out): it loads
        // attributes[11] x 100 ms (the code sets it; with no panel, forever), fires a type 30 from
        // its hit box 1 (2002), waits (2003); the panel is held (203) while it loads and fires,
        // charged (204) after
        {
            2001, 2002, 0, FOREVER, 0, 0, 0,                            // load
            2002, 2003, 1, ANIM_DONE, 0, 0, 0,                          // fire
            2003, 2001, 0, 1000, 0, 0, 0,                               // after the shot
        },
        // 30: type 30, a cannon's shell, at the velocity its cannon sets; a touch bursts it (2002
        // spawns a blast, type 74)
        {
            2000, 2002, 0, 4000, KEEP, KEEP, 0,                         // flying
            2002, GONE, 0, 100, 0, 0, 0x40,                             // bursts
        },
        // 31: type 74, a blast: hurts what it touches while its animation plays
        {
            2000, GONE, 27, ANIM_DONE, 0, 0, 0,
        },
        // 32: type 32, a lift: stood on, it carries the player to attributes[8], [9] (px) and
        // stops there; if it faces away from that point it turns first (2002)
        {
            2000, -1, 0, FOREVER, 0, 0, 0,                              // still, until the player stands on it
            2002, 2001, 0, 300, 0, 0, 0x4,                              // turn, mirrored at the end
            2001, 2000, 0, FOREVER, KEEP, KEEP, 0,                      // carry (the code moves it and ends it)
        },
        // 33: type 33, a conveyor: its code enters 2000 for a positive speed attributes[8], else 2001;
        // what stands on it (data flag 32) is carried attributes[8] / 16 px a second
        {
            2000, -1, 2, FOREVER, 0, 0, 0,                              // moving right (caps: anims 0, 1)
            2001, -1, 5, FOREVER, 0, 0, 0,                              // moving left (caps: anims 3, 4)
        },
        // 34: type 36, a flame jet: off for attributes[7] x 100 ms (never on when 0), on for
        // attributes[8] x 100 ms (the code sets both); it hurts what its frame's box touches
        {
            2000, 2003, 0, FOREVER, 0, 0, 0,                            // off (anim 0 has an empty box)
            2003, 2000, 1, FOREVER, 0, 0, 0,                            // on
        },
        // 35: type 40, item box
        {
            2005, -1, 0, FOREVER, 0, 0, 0,                              // standing; a thrown projectile breaks it
            1002, GONE, 1, 300, 0, 0, 0x1000,                           // broken: its item (attributes[11]) is out
        },
        // 36: type 41, falling bridge blocks
        {
            2000, 2001, 0, FOREVER, 0, 0, 0,                            // still, until the player stands on it
            2001, 2002, 1, 400, 0, 0, 0,                                // shaking
            2002, -1, 0, FOREVER, 0, 0, 0x10,                           // falling (gravity) until out of view
        },
        // 37: type 44, entered by animation: 2 = a boss shot flying at the velocity its boss sets
        {
            2002, GONE, 2, 4000, KEEP, KEEP, 0,                         // flying, gone after 4 s
            2008, GONE, 3, 200, 0, 0, 0x1000,                           // hit: a short pop, removed
        },
        // 38: type 42, a minion summoned by boss 84: to its place round the boss (2002), waiting
        // (2003), sent at the player (2004), gone
        {
            0, -1, 1, FOREVER, 0, 0, 0,
            2002, 2003, 1, FOREVER, KEEP, KEEP, 0,
            2003, -1, 1, FOREVER, 0, 0, 0,
            2004, GONE, 1, FOREVER, KEEP, KEEP, 0,
            1002, GONE, 1, 300, 0, 0, 0x1000,                           // shot down
        },
        // 39: type 43, a charger: waits until the player is in its region (attributes[7..10]), then
        // charges; leaving the region (2002), its region's end or a wall (2004) stop it; touching the
        // player while not waiting hurts him and sends it back to 2000; a kicked shell knocks it out
        {
            2000, 2001, 0, FOREVER, 0, KEEP, 0,                         // wait (the code ends it after 2 s stood on)
            2001, 2003, 1, 400, 0, KEEP, 0,                             // sees the player
            2003, 2004, 2, FOREVER, 76800, KEEP, 0,                     // charge
            2002, 2004, 2, 300, KEEP, KEEP, 0,                          // the player left its region
            2004, 2000, 3, FOREVER, KEEP, KEEP, 0,                      // brake (the code halves the speed)
            2005, GONE, 4, 500, 0, KEEP, 0x1000,                        // knocked out by a shell
        },
        // 40: type 59, a block running along its path of nodes (attributes[7] the first): the code
        // steers it in 2000; meeting terrain shakes the view and takes it to the node it ran for.
        {
            2000, 2001, 0, FOREVER, KEEP, KEEP, 0,                      // runs to the next node (waits there [10])
            2001, 2000, 1, 600, 0, 0, 0,                                // landed on terrain: holds
        },
        // 41: type 47, a riser (a type-15 spawner, kind 7, lets it out): rests, then a stroke up
        // (the code picks a random sideways speed, kept inside attributes[7]..[9], and damps both);
        // its top meeting terrain pops it at the water line
        {
            2000, 2001, 0, 600, 0, 0, 0,                                // rest
            2001, 2000, 1, FOREVER, KEEP, -25600, 0,                    // stroke up, until the code ends it
        },
        // 42: type 49, a hazard that bristles: calm for attributes[8] x 100 ms (forever when 0),
        // spiky for attributes[7] x 100 ms (the code sets both); spiky, it hurts the player
        {
            2000, 2002, 0, FOREVER, 0, 0, 0,                            // calm
            2002, 2000, 1, FOREVER, 0, 0, 0,                            // spiky
        },
        // 43: type 48, a mover carried along the path from node attributes[7]; touching it hurts
        {
            2000, -1, 0, FOREVER, KEEP, KEEP, 0,
        },
        // 44: type 50, a geyser (entered at 202) and its shots (entered at 206 by animation 3)
        {
            202, 203, 0, 1500, 0, 0, 0,                                 // rest
            203, 204, 1, FOREVER, 0, 0, 0,                              // erupt for attributes[7] x 100 ms: the column hurts
            204, 202, 2, ANIM_DONE, 0, 0, 0,                            // spit 1..3 shots (attributes[8] 0..2; hit box 1)
            206, GONE, 3, 3000, KEEP, KEEP, 0,                          // a shot, flying as the geyser sends it; it hurts
        },
        // 45: type 10 sub-type 9: down attributes[16] x 100 ms, up attributes[17] x 100 ms (the
        // code sets them) with a ledge (a type 55 on its hit box 1) on its back; stood on, it
        // shows palette 1 until it goes down
        {
            203, 205, 6, FOREVER, 0, KEEP, 0,                           // down
            205, 203, 7, FOREVER, 0, KEEP, 0,                           // up: the ledge holds
            206, 203, 7, 1500, 0, KEEP, 0,                              // stood on
            1002, GONE, 1, 500, 0, KEEP, 0x1000,                        // stomped, then removed
        },
        // 46: type 57, shooter and its shot (entered by animation: 0 shooter, 5 shot)
        {
            2000, 2001, 0, FOREVER, 0, KEEP, 0,                         // wait attributes[7] (or [8] with the player in sight)
            2001, 2000, 1, ANIM_DONE, 0, KEEP, 0,                       // fire: hit box 1 places the shot
            2006, GONE, 5, 4000, 30720, 0, 0,                           // shot, flying the shooter's way
            2007, GONE, 6, ANIM_DONE, 0, 0, 0,                          // shot burst on the player, who is caught
        },
        // 47: type 58, an enemy patrolling its region (attributes[7..10]); with the player ahead
        // and in view (2000, 2002) it charges; an end of the region turns it (2002 -> 2001, 2004 -> 2005)
        {
            2000, 2002, 0, 1000, 0, KEEP, 0,                            // stands, watching
            2002, -1, 1, FOREVER, 7680, KEEP, 0x80,                     // walks, watching
            2001, 2002, 0, 300, 0, KEEP, 0x4,                           // turns at an end, mirrored at the end
            2003, 2004, 2, 400, 0, KEEP, 0,                             // has seen the player
            2004, -1, 3, FOREVER, 23040, KEEP, 0x80,                    // charges to the end of the region
            2005, 2000, 0, 400, 0, KEEP, 0x4,                           // stops there and turns
            1002, GONE, 4, 500, 0, KEEP, 0x1000,                        // hit: blown up (a blast at 0 lives)
        },
        // 48: type 78, bomb: thrown (or hung in the air by its boss, 2002); a touch sets it off
        // (2001 spawns a blast, type 74)
        {
            2000, 2001, 10, 4000, 30720, -61440, 0,                     // thrown
            2001, GONE, 10, 100, 0, 0, 0,                               // goes off
            2002, 2001, 10, 6000, 0, 0, 0,                              // hung in the air
        },
        // 49: type 67, boss. The code picks most moves; the rest follow on: 3015 hops back to its
        // anchor (3014 closes in), 3000 stands and chooses (3006 throws a shot, 3007 a bomb; in
        // phase 3, 3008 rises and crosses, 3013 sweeps back dropping bombs, 3009 follows the
        // player, 3010 hovers, 3011 comes down on the anchor, 3012 shakes). 3003 gloats, then 3002
        // hops back as a hit does. Standing out 3000 (1.5 s) happens only after the third phase:
        // it dies.
        {
            3015, 3014, 0, FOREVER, KEEP, KEEP, 0,                      // hop back to the anchor
            3014, 3015, 0, FOREVER, KEEP, KEEP, 0,                      // close in on it
            3000, 1002, 1, FOREVER, 0, KEEP, 0,                         // stand (the code sets 1.5 s)
            3006, 3000, 2, FOREVER, 0, KEEP, 0,                         // throw a shot (hit box 1)
            3007, 3000, 2, FOREVER, 0, KEEP, 0,                         // throw a bomb
            3002, 3000, 3, FOREVER, KEEP, KEEP, 0,                      // knocked back (the code sets the hop)
            3003, 3002, 4, FOREVER, 0, KEEP, 0,                         // gloat (the code sets 1.5 s)
            3008, 3013, 5, FOREVER, KEEP, KEEP, 0,                      // rise and cross
            3013, 3009, 5, FOREVER, KEEP, KEEP, 0,                      // sweep back dropping bombs
            3009, 3010, 5, FOREVER, KEEP, KEEP, 0,                      // follow the player (the code sets 5 s)
            3010, 3011, 5, FOREVER, KEEP, KEEP, 0,                      // hover (the code sets the time)
            3017, 3011, 5, FOREVER, KEEP, KEEP, 0,                      // over the anchor
            3011, 3012, 5, FOREVER, KEEP, KEEP, 0,                      // come down on it
            3012, 3000, 1, 600, 0, KEEP, 0,                             // shake
            1002, -1, 3, FOREVER, 0, KEEP, 0x1000,                      // dying (the drawing removes it)
        },
        // 50: type 86, switch: pressed (3001), it works its trapdoors (3002; the code holds it
        // while its boss stands on it), then comes up again (3000)
        {
            3000, -1, 0, FOREVER, 0, 0, 0,                              // up; its trapdoors close
            3001, 3002, 1, 200, 0, 0, 0,                                // pressed
            3002, 3000, 1, 1500, 0, 0, 0,                               // down; its trapdoors open
        },
        // 51: type 87, trapdoor (the code turns it: 3001 open, 3002 shut)
        {
            3000, -1, 2, FOREVER, 0, 0, 0,
            3001, -1, 2, FOREVER, 0, 0, 0,
            3002, -1, 2, FOREVER, 0, 0, 0,
        },
        // 52: type 60, a row of type-18 columns (attributes[8]) that the code spreads between
        // attributes[9] and [10] px apart (mode [7] 0) or tilts between +-[11] degrees (other modes):
        // it holds [12] x 100 ms at each end and moves for [13] x 100 ms (the code sets the times)
        {
            2000, 2001, 8, FOREVER, 0, 0, 0,                            // holds at [9] (+[11])
            2001, 2002, 8, FOREVER, 0, 0, 0,                            // moves to [10] (-[11])
            2002, 2003, 8, FOREVER, 0, 0, 0,                            // holds there
            2003, 2000, 8, FOREVER, 0, 0, 0,                            // moves back
        },
        // 53: type 62, switch
        {
            0, 2000, 0, -10003, 0, 0, 0,                                // until the player touches it
            2000, 2001, 1, 300, 0, 0, 0,                                // takes the player (on the ground only)
            2001, 2002, 2, 300, 0, 0, 0,                                // turns; leaving 2001 switches and lets go
            2002, 0, 0, -10004, 0, 0, 0,                                // until the player has stepped off
        },
        // 54: type 63, swing anchor; anim 1 turns clockwise
        {
            2000, -1, 1, FOREVER, 0, 0, 0,                              // clockwise
            2001, -1, 0, FOREVER, 0, 0, 0,                              // anticlockwise
        },
        // 55: type 65, a missile launcher: waits [11] x 100 ms (the code sets it), then fires a
        // type 66 while the player is in its rect (attributes[7..10] from its place)
        {
            2001, 2002, 0, FOREVER, 0, 0, 0,                            // reloads
            2002, 2001, 1, ANIM_DONE, 0, 0, 0,                          // fires: hit box 1 places the missile
        },
        // 56: type 66, homing missile: launched (its spawner may turn the launch upward), then
        // aimed at the player every other frame; any touch makes it blow up (spawning a type 74).
        {
            2003, 2000, 0, 400, 0, 40960, 0,                            // launched; touches ignored
            2000, 2002, 0, 6000, KEEP, KEEP, 0,                         // homing
            2002, GONE, 0, 100, 0, 0, 0,                                // blows up
        },
        // 57: type 61, zone setting BoardState.coins while the player is in it
        {
            0, -1, 0, FOREVER, 0, 0, 0,
        },
        // 58: type 72, boss: idle, then bursts of shots (3007 goes back to 3000 after each; after
        // six it ends), then open to a hit (3010); a hit hurts (3002) or, at 0 lives, 3004 -> 1002.
        // 1002 lasts until the death drawing removes the boss.
        {
            3000, 3007, 0, 800, 0, KEEP, 0,                             // idle
            3007, 3010, 1, FOREVER, 0, KEEP, 0,                         // shoot (the code sets 10 s)
            3010, 3000, 2, FOREVER, 0, KEEP, 0,                         // open to a hit (the code sets 10 s)
            3002, 3000, 3, 1500, 0, KEEP, 0,                            // hurt
            3004, -1, 4, FOREVER, 0, KEEP, 0,                           // beaten
            1002, -1, 5, FOREVER, 0, KEEP, 0x1000,                      // dying (the drawing removes it)
        },
        // 59: type 89, boss. Its code moves it up and down and says where to go on; the rest follow
        // on: 2008 waits, 2009 down, 2002/2003 send the rams twice, 2010 up, 2011 counts rounds of
        // drops (2014/2012 let drops go, 2013 a chain falls), 2015 down, 2016 up, 2017 lowers the
        // head, 2018 watches it (2019 hit: dies at 0 lives; 2020/2021 not hit), 2022 up, 2001
        // waits, 2004/2005/2007 roll shots, then 2008 again. The code sets the waits.
        {
            2008, 2009, 0, FOREVER, 0, 0, 0,                            // wait
            2009, -1, 0, FOREVER, KEEP, KEEP, 0,                        // down
            2002, -1, 0, FOREVER, 0, 0, 0,                              // send the rams
            2003, -1, 0, FOREVER, 0, 0, 0,                              // until they are back
            2010, -1, 0, FOREVER, KEEP, KEEP, 0,                        // up, shaking
            2011, -1, 0, FOREVER, 0, 0, 0,                              // next round of drops
            2014, -1, 0, FOREVER, 0, 0, 0,
            2012, -1, 1, FOREVER, 0, 0, 0,                              // let a drop go (hit box 1)
            2013, -1, 0, FOREVER, 0, 0, 0,                              // a chain of drops falls
            2015, -1, 0, FOREVER, KEEP, KEEP, 0,                        // down
            2016, -1, 0, FOREVER, KEEP, KEEP, 0,                        // up, shaking
            2017, -1, 0, FOREVER, 0, 0, 0,                              // lower the head
            2018, -1, 0, FOREVER, 0, 0, 0,                              // watch it
            2019, 2022, 0, 400, 0, 0, 0,                                // the head was hit
            2020, 2022, 0, 400, 0, 0, 0,                                // it was not
            2021, 2022, 0, 400, 0, 0, 0,
            2022, -1, 0, FOREVER, KEEP, KEEP, 0,                        // up, shaking
            2023, -1, 0, FOREVER, KEEP, KEEP, 0,                        // down
            2001, 2004, 0, FOREVER, 0, 0, 0,                            // wait
            2004, -1, 0, FOREVER, 0, 0, 0,                              // shots left?
            2005, 2007, 0, 300, 0, 0, 0,
            2007, 2004, 1, ANIM_DONE, 0, 0, 0,                          // roll a pair of shots (hit box 1)
            1002, -1, 0, FOREVER, 0, 0, 0x1000,                         // dying (the drawing removes it)
        },
        // 60: type 90, boss 89's head (entered by animation 20): 2001 up, 2002 down under the boss,
        // 2003 open to a dive (6 s), 2004/2005 hit, 2006 not hit, 2008 up, 2009 back, 2000 gone
        {
            2001, -1, 20, FOREVER, KEEP, KEEP, 0,
            2002, -1, 20, FOREVER, KEEP, KEEP, 0,
            2003, 2006, 20, FOREVER, 0, 0, 0,
            2004, 2008, 21, 600, 0, 0, 0,
            2005, 2008, 21, FOREVER, 0, 0, 0,
            2006, 2008, 20, FOREVER, 0, 0, 0,
            2007, 2008, 20, FOREVER, 0, 0, 0,
            2008, -1, 20, FOREVER, KEEP, KEEP, 0,
            2009, -1, 20, FOREVER, KEEP, KEEP, 0,
            2000, GONE, 20, 100, 0, 0, 0,
            1002, -1, 21, FOREVER, 0, 0, 0x1000,                        // dying with its boss
        },
        // 61: type 91, mover: hidden at home, out, creeps to an end of its region, dashes to the
        // other end, goes home (the code moves it and ends 2001..2003)
        {
            2000, 2001, 0, 1500, 0, 0, 0x40,                            // hidden
            2001, 2002, 0, FOREVER, KEEP, KEEP, 0,                      // creep
            2002, 2003, 1, FOREVER, KEEP, KEEP, 0,                      // dash
            2003, 2000, 0, FOREVER, KEEP, KEEP, 0,                      // home
        },
        // 62: type 92, a drop (entered by animation: 1 in a chain, 15 let go by boss 89): hidden
        // (2000), hanging (2002, attributes[8] x 100 ms), falling (2003), landed (2005; the boss
        // hides the chain again); one that catches the player marks the spot (2004)
        {
            2000, -1, 1, FOREVER, 0, 0, 0,
            2002, 2003, 1, FOREVER, 0, 0, 0,
            2003, 2005, 1, 1500, 0, KEEP, 0,
            2005, -1, 1, FOREVER, 0, 0, 0,
            2004, 2005, 1, 300, 0, 0, 0,
            2001, GONE, 15, 2500, 0, KEEP, 0,
        },
        // 63: type 77, boss: 2014 to an end, 2002 waits, 2004 sweeps to the other end (every other time),
        // 2015 to the middle, 2005 waits, 2010 fires a missile, 2018/2019 drop rocks and 2020/2021
        // wait for them, 2016 to the middle, 2008 waits, 2014 again. The code sets the waits.
        {
            2014, -1, 0, FOREVER, KEEP, KEEP, 0x4,                      // to an end, turning there
            2002, 2004, 0, FOREVER, 0, 0, 0,                            // wait
            2004, -1, 0, FOREVER, KEEP, KEEP, 0,                        // sweep to the other end
            2015, -1, 0, FOREVER, KEEP, KEEP, 0,                        // to the middle
            2005, 2010, 0, FOREVER, 0, 0, 0,                            // wait
            2010, 2018, 1, ANIM_DONE, 0, 0, 0,                          // fire a missile (hit box 1)
            2018, -1, 0, FOREVER, 0, 0, 0,                              // rocks, first chains
            2020, -1, 0, FOREVER, 0, 0, 0,                              // until they are back
            2019, -1, 0, FOREVER, 0, 0, 0,                              // rocks, next chains
            2021, -1, 0, FOREVER, 0, 0, 0,                              // until they are back
            2016, -1, 0, FOREVER, KEEP, KEEP, 0,                        // to the middle
            2008, 2014, 0, FOREVER, 0, 0, 0,                            // wait
            1002, -1, 0, FOREVER, 0, 0, 0x1000,                         // dying (the drawing removes it)
        },
        // 64: type 80, a rock: hidden until a boss drops it (the boss sets the fall's time)
        {
            2000, 2002, 28, FOREVER, 0, 0, 0x40,                        // hidden
            2002, 2000, 28, FOREVER, 0, 0, 0x10,                        // falling
        },
        // 65: type 76, a bomb dropped by boss 84
        {
            2000, GONE, 0, 3000, 0, 61440, 0,
        },
        // 66: type 75, boss and its shots (entered by animation: 4 = a shot). The code moves the
        // boss: 2001 to the top middle, 2013 aims (waits 2013's time, and while the player is in the
        // air), 2002 shoots, six shots; 2003 to a top corner, 2016 pauses, 2004 dives to the other
        // side (turning at its end), twice; then 2007 follows the player, 2008 drops, 2009 rises,
        // 2010 glides, three times; then 2001 again. A hit (2014) starts the three drops.
        {
            2019, GONE, 4, 3000, KEEP, KEEP, 0,                         // shot, aimed by the boss
            2017, GONE, 4, 3000, KEEP, KEEP, 0,
            2018, GONE, 4, 3000, KEEP, KEEP, 0,
            2020, GONE, 4, 3000, KEEP, KEEP, 0,
            2021, GONE, 4, 2000, 61440, -30720, 0,                      // shot sent back by a hit
            2022, GONE, 4, 2000, 61440, 0, 0,
            2023, GONE, 4, 2000, 61440, -30720, 0,
            2024, GONE, 4, 2000, 61440, 0, 0,
            2001, -1, 0, FOREVER, KEEP, KEEP, 0,                        // to the top middle
            2013, 2002, 0, FOREVER, 0, 0, 0,                            // aim (the code sets the time)
            2002, 2013, 1, ANIM_DONE, 0, 0, 0,                          // shoot
            2003, -1, 0, FOREVER, KEEP, KEEP, 0,                        // to a top corner
            2016, 2004, 0, 300, 0, 0, 0,                                // pause
            2004, -1, 2, FOREVER, KEEP, KEEP, 0x4,                      // dive, turning at the end
            2007, 2008, 0, 1500, KEEP, KEEP, 0,                         // follow the player (the code sets the time)
            2008, -1, 3, FOREVER, 0, 0, 0,                              // drop, until it lands
            2009, -1, 0, FOREVER, KEEP, KEEP, 0,                        // rise
            2010, 2007, 0, 1200, 25600, 0, 0,                           // glide, stopped at the region's sides
            2014, 2007, 0, 1000, 0, 0, 0,                               // hurt
            1002, -1, 3, FOREVER, 0, 0, 0x1000,                         // dying (the drawing removes it)
        },
        // 67: type 84, boss. Its code picks most moves (the mode in counters[8]); the rest follow
        // on: 2000 home, 2002 chooses, 2030/2023/2024 summon minions, 2025 waits, 2026 circles,
        // 2027 sends them, 2007/2003/2004 shoot, 2005 waits for the shots, 2006 gathers, 2043
        // drops a bomb; 3004 a hit. At 0 lives it flees and rides its parts (2062 on).
        {
            2000, 2002, 0, FOREVER, KEEP, KEEP, 0,                      // home
            2002, 2000, 0, FOREVER, KEEP, KEEP, 0,                      // choose what next
            2030, -1, 0, FOREVER, 0, 0, 0,                              // gather (four copies)
            2023, -1, 0, FOREVER, 0, 0, 0,
            2024, 2025, 2, ANIM_DONE, 0, 0, 0,                          // summon four minions (hit box 1)
            2025, -1, 0, FOREVER, 0, 0, 0,                              // until they are in place
            2026, -1, 0, FOREVER, KEEP, KEEP, 0,                        // circle the arena
            2027, -1, 0, FOREVER, KEEP, KEEP, 0,                        // send the minions one by one
            2028, 2002, 0, 3000, KEEP, KEEP, 0,                         // circle on, none left
            2007, -1, 1, FOREVER, 0, KEEP, 0,                           // land (the code sets gravity)
            2003, -1, 0, FOREVER, 0, KEEP, 0,                           // shots left?
            2004, 2003, 1, ANIM_DONE, 0, KEEP, 0,                       // shoot (hit box 1)
            2005, -1, 0, FOREVER, 0, KEEP, 0,                           // until the shots are gone
            2006, 2002, 0, FOREVER, 0, 0, 0,                            // gather (four copies)
            2029, 2002, 0, FOREVER, 0, 0, 0,
            2043, 2000, 2, ANIM_DONE, 0, 0, 0,                          // drop a bomb (hit box 1)
            3004, 2000, 3, FOREVER, KEEP, KEEP, 0,                      // hit (the code says where next)
            2062, 2062, 0, ANIM_DONE, KEEP, KEEP, 0,                    // riding its parts; the code picks the next move
            2064, 2062, 4, ANIM_DONE, 0, 0, 0,                          // the upper part charges and rams
            2067, 2062, 2, ANIM_DONE, 0, 0, 0,                          // drop bombs (hit box 1)
            2069, 2062, 4, ANIM_DONE, 0, 0, 0,                          // the upper part shoots
            2070, 2072, 0, 1000, 0, 0, 0,                               // the parts collapse (the lower one beaten)
            2071, 2062, 0, 1000, 0, 0, 0,
            2072, 2062, 3, 3000, 0, 0, 0,                               // down on its parts, then up again (2062)
            1002, -1, 3, FOREVER, 0, 0, 0x1000,                         // dying (the drawing removes it)
        },
        // 68: type 94, boss 84's parts (entered by animation: 14 the marker its minions gather
        // at, 7 the upper part it rides, 5 the lower one)
        {
            2002, -1, 14, FOREVER, 0, 0, 0x40,                          // marker, hidden
            2001, -1, 14, FOREVER, 0, 0, 0,                             // marker, at the boss
            2003, -1, 7, FOREVER, 0, 0, 0,                              // upper part: stands
            2013, -1, 5, FOREVER, 0, 0, 0,                              // lower part: walks
            2005, 2007, 8, 500, 0, 0, 0,                                // charges
            2007, 2003, 9, 800, 0, 0, 0,                                // rams: its arm's end hurts the player
            2006, 2004, 7, 300, 0, 0, 0,                                // waits while two shots are out
            2004, 2003, 10, FOREVER, 0, 0, 0,                           // two lobbed shots (hit box 1)
            2009, -1, 11, FOREVER, 0, 0, 0,                             // collapses (boss 84's 2070)
            2010, -1, 11, FOREVER, 0, 0, 0,                             // down (2072)
            2011, 2003, 7, 500, 0, 0, 0,                                // rises (2071, or 2062 finding it down)
            2014, 2013, 6, FOREVER, 0, 0, 0,                            // lower part hit by a kicked shell (the code ends it)
            2015, -1, 12, FOREVER, 0, 0, 0,                             // collapses
            2016, -1, 12, FOREVER, 0, 0, 0,                             // down
            2017, 2013, 5, 500, 0, 0, 0,                                // rises
        },
        // 69: type 81, a launcher that holds the player (GROUND + 49) and flings it (AIR + 51);
        // its code leaves 2000 (the player in its region [10..13]) and 2002 (the player out of it)
        {
            2000, 2001, 0, FOREVER, 0, 0, 0,                            // waits for the player in its region
            2001, 2002, 1, 300, 0, 0, 0,                                // a puff of dust
            2002, -1, 0, FOREVER, 0, 0, 0,                              // ready: a touch takes the player (2003)
            2003, 2004, 2, 400, 0, 0, 0,                                // holds the player: dust
            2004, 2005, 3, 3000, 0, 0, 0,                               // swings 8..[9] degrees, 3 s or until key 9 is held
            2005, 2006, 4, 100, 0, 0, 0,                                // lets go
            2006, 2000, 5, 500, 0, 0, 0,                                // flings the player along its angle
        }};
}
