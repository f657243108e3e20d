/*
 * Keeps a static registry of placed objects: a Hashtable from id to object, an ordered id list in
 * ids, and a grid of per-cell chains linked through next, sized from a Backdrop in init. init has
 * to run before register, find, unregister, removeById or moveTo, and clearAll drops everything so
 * init is needed again. register and unregister update table, list and cell chain together; moveTo
 * relinks chains only. Each instance holds its cell, direction and animation slots: setDirection
 * picks the clip and loadAnimation fetches one by type, while getLayout returns fixed tile tables
 * and a static block fills per-character profile arrays.
 */
package talradex.system;

import talradex.system.client.Animation;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class GameObject
{

    // Returns the tile layout for the given variant; anything outside 1..9 gets the default layout
    public static byte[][] getLayout(int variant)
    {
        // A new array is built on every call, so callers may modify the result without affecting
        // later calls; variants 1 to 3 repeat these default values.
        byte layout[][] = {
            {
                0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 
                0
            }, {
                0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 
                0
            }, {
                0, 0, 0, 1, 2, 2, 1, 1, 0, 0, 
                0
            }, {
                0, 0, 0, 1, 2, 2, 2, 1, 0, 0, 
                0
            }, {
                0, 0, 0, 1, 2, 2, 2, 1, 0, 0, 
                0
            }, {
                0, 0, 0, 1, 2, 2, 2, 1, 0, 0, 
                0
            }, {
                0, 0, 0, 1, 2, 2, 2, 1, 0, 0, 
                0
            }, {
                0, 0, 3, 3, 3, 3, 3, 3, 3, 0, 
                0
            }, {
                0, 5, 3, 3, 3, 3, 3, 3, 3, 3, 
                0
            }, {
                0, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                0
            }, {
                0, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                0
            }, {
                0, 5, 3, 3, 3, 3, 3, 3, 5, 5, 
                0
            }, {
                0, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                0
            }, {
                0, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                0
            }, {
                0, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                0
            }, {
                5, 5, 3, 3, 3, 3, 3, 3, 5, 5, 
                0
            }, {
                5, 5, 3, 3, 3, 3, 3, 3, 5, 5, 
                5
            }, {
                5, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                5
            }, {
                5, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                5
            }, {
                5, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                5
            }, {
                5, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                5
            }, {
                5, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                5
            }, {
                5, 5, 4, 3, 3, 3, 3, 4, 4, 4, 
                5
            }, {
                5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 
                5
            }, {
                5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 
                5
            }
        };
        switch(variant)
        {
        case 1:
        case 2:
        case 3:
            return (new byte[][] {
                {
                    0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 
                    0
                }, {
                    0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 
                    0
                }, {
                    0, 0, 0, 1, 2, 2, 1, 1, 0, 0, 
                    0
                }, {
                    0, 0, 0, 1, 2, 2, 2, 1, 0, 0, 
                    0
                }, {
                    0, 0, 0, 1, 2, 2, 2, 1, 0, 0, 
                    0
                }, {
                    0, 0, 0, 1, 2, 2, 2, 1, 0, 0, 
                    0
                }, {
                    0, 0, 0, 1, 2, 2, 2, 1, 0, 0, 
                    0
                }, {
                    0, 0, 3, 3, 3, 3, 3, 3, 3, 0, 
                    0
                }, {
                    0, 5, 3, 3, 3, 3, 3, 3, 3, 3, 
                    0
                }, {
                    0, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                    0
                }, {
                    0, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                    0
                }, {
                    0, 5, 3, 3, 3, 3, 3, 3, 5, 5, 
                    0
                }, {
                    0, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                    0
                }, {
                    0, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                    0
                }, {
                    0, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                    0
                }, {
                    5, 5, 3, 3, 3, 3, 3, 3, 5, 5, 
                    0
                }, {
                    5, 5, 3, 3, 3, 3, 3, 3, 5, 5, 
                    5
                }, {
                    5, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                    5
                }, {
                    5, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                    5
                }, {
                    5, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                    5
                }, {
                    5, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                    5
                }, {
                    5, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                    5
                }, {
                    5, 5, 4, 3, 3, 3, 3, 4, 4, 4, 
                    5
                }, {
                    5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 
                    5
                }, {
                    5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 
                    5
                }
            });

        case 4:
        case 5:
        case 6:
            return (new byte[][] {
                {
                    0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 
                    0
                }, {
                    0, 0, 1, 1, 2, 2, 1, 1, 0, 0, 
                    0
                }, {
                    0, 0, 1, 1, 2, 2, 2, 1, 0, 0, 
                    0
                }, {
                    0, 0, 1, 1, 2, 2, 2, 1, 0, 0, 
                    0
                }, {
                    0, 0, 1, 1, 2, 2, 2, 1, 0, 0, 
                    0
                }, {
                    0, 0, 1, 1, 2, 2, 2, 1, 0, 0, 
                    0
                }, {
                    0, 0, 3, 3, 3, 3, 1, 3, 5, 0, 
                    0
                }, {
                    0, 3, 3, 3, 3, 3, 3, 3, 5, 5, 
                    0
                }, {
                    0, 3, 3, 3, 3, 3, 3, 3, 5, 5, 
                    0
                }, {
                    0, 3, 3, 3, 3, 3, 3, 3, 5, 5, 
                    0
                }, {
                    0, 3, 3, 3, 3, 3, 3, 3, 5, 5, 
                    0
                }, {
                    0, 3, 3, 3, 3, 3, 3, 3, 5, 5, 
                    0
                }, {
                    0, 3, 3, 3, 3, 3, 3, 3, 5, 5, 
                    0
                }, {
                    0, 3, 3, 3, 3, 3, 3, 3, 5, 5, 
                    0
                }, {
                    0, 3, 3, 3, 3, 3, 3, 3, 5, 5, 
                    0
                }, {
                    0, 3, 3, 3, 3, 3, 3, 3, 5, 5, 
                    5
                }, {
                    0, 3, 3, 3, 3, 3, 3, 3, 3, 5, 
                    5
                }, {
                    0, 3, 3, 3, 3, 3, 3, 3, 3, 5, 
                    5
                }, {
                    0, 3, 3, 3, 3, 3, 3, 3, 3, 5, 
                    5
                }, {
                    0, 3, 3, 3, 3, 3, 3, 3, 3, 5, 
                    5
                }, {
                    0, 4, 4, 4, 4, 4, 4, 4, 4, 5, 
                    5
                }, {
                    0, 4, 4, 4, 4, 4, 4, 4, 4, 5, 
                    5
                }, {
                    0, 4, 4, 4, 4, 4, 4, 4, 4, 5, 
                    5
                }, {
                    0, 4, 4, 4, 4, 4, 4, 4, 4, 5, 
                    5
                }
            });

        case 7:
        case 8:
        case 9:
            // Rows for variants 7 to 9 hold 12 entries against 11 in the other layouts.
            return (new byte[][] {
                {
                    0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 
                    0, 0
                }, {
                    0, 0, 0, 1, 1, 2, 2, 1, 1, 0, 
                    0, 0
                }, {
                    0, 0, 0, 1, 2, 2, 2, 1, 1, 0, 
                    0, 0
                }, {
                    0, 0, 0, 1, 2, 2, 2, 1, 1, 0, 
                    0, 0
                }, {
                    0, 0, 0, 1, 2, 2, 2, 1, 1, 0, 
                    0, 0
                }, {
                    0, 0, 0, 1, 2, 2, 2, 1, 1, 0, 
                    0, 0
                }, {
                    0, 0, 0, 1, 2, 2, 2, 1, 1, 0, 
                    0, 0
                }, {
                    0, 0, 5, 3, 3, 3, 3, 3, 3, 0, 
                    0, 0
                }, {
                    0, 5, 5, 3, 3, 3, 3, 3, 3, 5, 
                    5, 0
                }, {
                    0, 5, 5, 3, 3, 3, 3, 3, 3, 5, 
                    5, 0
                }, {
                    0, 5, 5, 3, 3, 3, 3, 3, 3, 5, 
                    5, 0
                }, {
                    0, 5, 5, 3, 3, 3, 3, 3, 3, 5, 
                    5, 0
                }, {
                    0, 5, 5, 3, 3, 3, 3, 3, 3, 5, 
                    5, 0
                }, {
                    0, 5, 5, 3, 3, 3, 3, 3, 3, 5, 
                    5, 0
                }, {
                    5, 5, 5, 3, 3, 3, 3, 3, 3, 5, 
                    5, 0
                }, {
                    5, 5, 5, 3, 3, 3, 3, 3, 3, 5, 
                    5, 5
                }, {
                    5, 5, 5, 3, 3, 3, 3, 3, 3, 5, 
                    5, 5
                }, {
                    5, 5, 3, 3, 3, 3, 3, 3, 3, 5, 
                    5, 5
                }, {
                    5, 5, 3, 3, 3, 3, 3, 3, 3, 3, 
                    5, 5
                }, {
                    5, 5, 3, 3, 3, 3, 3, 3, 3, 3, 
                    5, 5
                }, {
                    5, 5, 3, 3, 3, 3, 3, 3, 3, 3, 
                    5, 5
                }, {
                    5, 5, 4, 4, 4, 4, 4, 4, 4, 4, 
                    5, 5
                }, {
                    5, 5, 4, 4, 4, 4, 4, 4, 4, 4, 
                    5, 5
                }, {
                    5, 5, 4, 4, 4, 4, 4, 4, 4, 4, 
                    5, 5
                }
            });
        }
        return layout;
    }

    protected GameObject(int id, String name, byte type, byte col, byte row, byte direction, byte extra)
    {
        // A new object starts active, outside any cell chain and without animations; register
        // links it into the grid.
        next = null;
        animations = null;
        currentAnimation = null;
        active = true;
        parent = null;
        this.id = id;
        this.name = name;
        this.type = type;
        // col and row are cell coordinates, read as grid[row][col].
        this.col = col;
        this.row = row;
        this.direction = direction;
    }

    final void tick(Animation animation)
    {
        System.currentTimeMillis();
    }

    final Animation loadAnimation(byte index)
    {
        // Loads the set named r plus the type, then looks up the clip r<type>_<index>; for type 2
        // and index 3 that is r2 and r2_3.
        Animation.load((new StringBuffer()).append("r").append(type).toString(), null, true, (byte)0);
        return Animation.find((new StringBuffer()).append("r").append(type).append("_").append(index).toString(), false);
    }

    // Appends an object to the end of this object's chain in the same grid cell
    final void append(GameObject obj)
    {
        // Walks to the tail recursively, so the cost and stack depth grow with the chain length.
        if(next != null)
            next.append(obj);
        else
            next = obj;
    }

    // Removes target from the chain starting at head and returns the new head
    final GameObject remove(GameObject head, GameObject target)
    {
        // target must be in the chain: the recursion relinks on the way back and, if target is
        // absent, reaches a null head and throws NullPointerException. target.next is left as it
        // was.
        if(head != target)
        {
            head.next = remove(head.next, target);
            return head;
        } else
        {
            // When target is the head, the chain after it becomes the new head, which callers
            // store back into the grid cell.
            return target.next;
        }
    }

    final void setDirection(int direction)
    {
        // While the static useFirstAnimation flag is set, every object shows slot 0 and direction
        // is not updated.
        if(useFirstAnimation)
        {
            currentAnimation = animations[0];
            return;
        }
        this.direction = direction;
        // Without a current animation only the direction is stored.
        if(currentAnimation != null)
        {
            // Direction 3 mirrors a side clip: slot 5 if loaded, else slot 2, drawn flipped. Any
            // other direction d uses slot d + 3 if loaded, else slot d, unflipped; direction 1
            // tries slot 4, then slot 1. Directions 0 to 3 therefore need at least six slots, and
            // each switch restarts at frame 0.
            if(this.direction == 3)
            {
                if(animations[this.direction + 2] != null)
                {
                    currentAnimation = animations[this.direction + 2];
                    currentAnimation.flipped = true;
                    currentAnimation.frameIndex = 0;
                } else
                {
                    currentAnimation = animations[2];
                    currentAnimation.flipped = true;
                    currentAnimation.frameIndex = 0;
                }
            } else
            if(animations[this.direction + 3] != null)
            {
                currentAnimation = animations[this.direction + 3];
                currentAnimation.flipped = false;
                currentAnimation.frameIndex = 0;
            } else
            {
                currentAnimation = animations[this.direction];
                currentAnimation.flipped = false;
                currentAnimation.frameIndex = 0;
            }
        }
    }

    static void clearAll()
    {
        // Does nothing to the table when objects is null, as before init or on a second call.
        if(objects != null)
        {
            // Each object's animation slots are nulled before the table is dropped, so this
            // registry holds no references to them when System.gc runs.
            Enumeration enumeration = objects.elements();
            while(enumeration.hasMoreElements())
            {
                GameObject obj;
                (obj = (GameObject)enumeration.nextElement()).currentAnimation = null;
                if(obj.animations != null)
                {
                    for(int i = 0; i < obj.animations.length; i++)
                        obj.animations[i] = null;

                    obj.animations = null;
                }
            }
        }
        // After this, objects and grid are null, so init must run again before register, find,
        // unregister or moveTo.
        objects = null;
        grid = null;
        ids = new Integer[20];
        System.gc();
    }

    /**
     * The grid gets one cell per backdrop tile, tileRows by tileCols.
     */
    static void init(Backdrop backdrop)
    {
        GameObject.backdrop = backdrop;
        objects = new Hashtable();
        // ids is not reset here; only clearAll replaces it.
        grid = new GameObject[backdrop.tileRows][backdrop.tileCols];
    }

    // ids[0] holds the object count, ids[1..count] the registered ids in order
    static void register(GameObject obj)
    {
        // obj.row and obj.col must lie inside the grid built by init. An id already in the table
        // replaces the old entry without raising the count, so ids[count] is overwritten while the
        // old object stays in its cell chain. With 20 slots and slot 0 for the count, a twentieth
        // object throws ArrayIndexOutOfBoundsException.
        objects.put(new Integer(obj.id), obj);
        ids[0] = new Integer((byte)objects.size());
        ids[objects.size()] = new Integer((byte)obj.id);
        // The object is linked at the end of its cell's chain.
        if(grid[obj.row][obj.col] != null)
            grid[obj.row][obj.col].append(obj);
        else
            grid[obj.row][obj.col] = obj;
    }

    static GameObject find(int id)
    {
        // Returns null for an unknown id.
        return (GameObject)objects.get(new Integer(id));
    }

    static void unregister(GameObject obj)
    {
        objects.remove(new Integer(obj.id));
        int i = 1;
        // The entry is found by comparing byte values with obj.id, so only ids in -128..127 can
        // match. Later entries shift left to close the gap: with ids {3, 7, 9, 4}, removing 9
        // copies 4 into slot 2, nulls slot 3 and stores count 2.
        while(i <= ids[0].byteValue())
        {
            if(ids[i].byteValue() != obj.id)
            {
                i++;
                continue;
            }
            for(int j = i; j < ids[0].byteValue(); j++)
                ids[j] = ids[j + 1];

            ids[ids[0].byteValue()] = null;
            ids[0] = new Integer((byte)objects.size());
            break;
        }
        int oldCol = obj.col;
        int oldRow = obj.row;
        // The object must be in the chain of its recorded cell, so col and row have to be current,
        // as moveTo keeps them.
        GameObject head = grid[oldRow][oldCol];
        grid[oldRow][oldCol] = head.remove(head, obj);
    }

    static void removeById(int id)
    {
        GameObject obj;
        // Unknown ids are ignored.
        if((obj = find(id)) != null)
            unregister(obj);
    }

    static void moveTo(GameObject obj, int col, int row)
    {
        // Moving to the same cell returns early, keeping the object's place in its chain.
        if(obj.col == col && obj.row == row)
            return;
        int oldCol = obj.col;
        int oldRow = obj.row;
        // Unlinking uses the old coordinates, so obj.col and obj.row are updated only after the
        // object joins its new cell.
        GameObject head = grid[oldRow][oldCol];
        grid[oldRow][oldCol] = head.remove(head, obj);
        // remove leaves next pointing at the old successor; clearing it stops append from carrying
        // that tail into the new cell.
        obj.next = null;
        if(grid[row][col] != null)
            grid[row][col].append(obj);
        else
            grid[row][col] = obj;
        obj.col = col;
        obj.row = row;
    }

    static void visitAll()
    {
        // current ends as the last registered object, or stays null when none are registered. The
        // count slot is still null before the first register and after clearAll.
        for(int i = 1; ids[0] != null && i <= ids[0].byteValue(); i++)
        {
            current = (GameObject)objects.get(ids[i]);
        }
    }

    static 
    {
        // Seven parallel arrays of four entries each, read with the same index.
        characterNames = (new String[] {
            "\u97E9\u51EF", "\u9648\u7433", "\u5434\u6708\u5C9A", "\u5F20\u6893\u5A77"
        });
        characterAges = (new byte[] {
            22, 22, 22, 22
        });
        characterWeights = (new byte[] {
            65, 44, 50, 44
        });
        characterHeights = (new int[] {
            182, 165, 170, 162
        });
        characterBloodTypes = (new String[] {
            "O", "A", "A", "B"
        });
        characterHobbies = (new String[] {
            "\u8FD0\u52A8", "\u505A\u996D", "\u84DD\u7403", "\u753B\u753B"
        });
        characterSigns = (new String[] {
            "\u5904\u5973\u5EA7", "\u5DE8\u87F9\u5EA7", "\u5929\u874E\u5EA7", "\u5929\u79E4\u5EA7"
        });
        current = null;
    }

    static Hashtable objects = null;
    /**
     * Slot 0 holds the count and slots 1 to 19 the listed ids; it survives init and is replaced
     * only by clearAll.
     */
    static Integer ids[] = new Integer[20];
    /**
     * Indexed [row][col]; each cell holds the head of a chain linked through next.
     */
    static GameObject grid[][] = null;
    static Backdrop backdrop = null;
    String name;
    static String characterNames[];
    static byte characterAges[];
    static byte characterWeights[];
    static int characterHeights[];
    static String characterBloodTypes[];
    static String characterHobbies[];
    static String characterSigns[];
    int id;
    int col;
    int row;
    /**
     * Read by setDirection, where 3 picks a flipped clip.
     */
    int direction;
    /**
     * Next object in the same grid cell, or null at the chain's tail.
     */
    GameObject next;
    Animation animations[];
    Animation currentAnimation;
    /**
     * Selects the animation set in loadAnimation.
     */
    byte type;
    byte status;
    boolean active;
    static boolean useFirstAnimation;
    GameObject parent;
    /**
     * Set by visitAll to the last listed object.
     */
    static GameObject current;

}
