package com.lorlatia.mathgame.Fragments;

import java.util.Random;

/**
 * One question of the game and the exercise: "a op b = shown", where shown is the right result or
 * a near miss. Operands and results are whole numbers: a subtraction never goes below zero and a
 * division always comes out even.
 */
class Question
{
    /**
     * Indexed by level - 1: 1 addition, 2 subtraction, 3 multiplication, 4 division.
     */
    static final String[] OPERATORS = {"+", "−", "×", "÷"};

    int level;
    int a,b;
    int shown;
    boolean right;

    /**
     * level picks the operation (1 to 4) and mode the digits of the operands (1 to 3). For a
     * division, mode gives the digits of the divisor and of the quotient, so in mode 1 both are
     * 1 to 9.
     */
    Question(Random random,int level,int mode)
    {
        this.level = level;

        int result;
        switch (level)
        {
            case 2:
            {
                int x = Operand(random,mode,false);
                int y = Operand(random,mode,false);
                a = Math.max(x,y);
                b = Math.min(x,y);
                result = a-b;
            }
            break;

            case 3:
            {
                a = Operand(random,mode,false);
                b = Operand(random,mode,false);
                result = a*b;
            }
            break;

            case 4:
            {
                b = Operand(random,mode,true);
                result = Operand(random,mode,true);
                a = b*result;
            }
            break;

            default:
            {
                this.level = 1;
                a = Operand(random,mode,false);
                b = Operand(random,mode,false);
                result = a+b;
            }
        }

        right = random.nextBoolean();
        if(right)
            shown = result;
        else
        {
            // A near miss, never negative and never equal to the right result.
            int delta = 1+random.nextInt(mode==1 ? 3 : 10);
            if(random.nextBoolean() || result-delta<0)
                shown = result+delta;
            else
                shown = result-delta;
        }
    }

    /**
     * A number of the given digits: 0-9 (1-9 when zero is not allowed), 10-99 or 100-999.
     */
    static int Operand(Random random,int mode,boolean noZero)
    {
        int low = mode==1 ? (noZero ? 1 : 0) : (int) Math.pow(10,mode-1);
        int high = (int) Math.pow(10,mode)-1;
        return low+random.nextInt(high-low+1);
    }

    /**
     * Latin digits separated by single spaces, e.g. "3 × 4 = 12"; callers pass it through
     * Methods.ReplaceNumber.
     */
    String GetText()
    {
        return a+" "+OPERATORS[level-1]+" "+b+" = "+shown;
    }
}
