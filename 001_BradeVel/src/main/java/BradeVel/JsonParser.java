package BradeVel;

/**
 * Recursive-descent parser over one string. mPos is the index of the next character to read, and
 * mSymPos is where the last symbol from getNextSymbol started. Setting mPos = mSymPos pushes that
 * symbol back so the next call rereads it. The fields hold one parse at a time, so an instance
 * must not run two parses at once.
 */
public class JsonParser
{
    private String mJsonStr = null;
    private int mPos = 0;
    private int mSymPos = 0;

    // Generates an AST from a JSON string:
    public NodeObj createTree(String jsonStr) throws ParseErrorEx
    {
        // The string to parse falls into mJsonStr:
        mJsonStr = jsonStr;
        // Start at the beginning:
        mPos = 0;
        // Parse the string:
        NodeObj nodeObj = parseJsonObj();
        // Whitespace after the closing '}' is skipped; anything else after it fails.
        while (mPos < jsonStr.length() && " \t\n\r".indexOf(jsonStr.charAt(mPos)) >= 0)
        {
            mPos++;
        }
        if (mPos < jsonStr.length())
        {
            throw new ParseErrorEx(mJsonStr, mPos,
                    "Unparsed character(s) detected!");
        }
        return nodeObj;
    } // End of createTree()
    
    // object : { members }    
    private NodeObj parseJsonObj() throws ParseErrorEx
    {
        // Create NodeObj:
        NodeObj nodeObj = new NodeObj();
        // Next symbol should be {
        String nextSym = getNextSymbol();
        // The top level must be an object, so "[1]" fails here.
        if (!nextSym.equals("{"))
        {
            throw new ParseErrorEx(mJsonStr, mSymPos + 1, "'{' expected!");
        }
        // Check for { }
        nextSym = getNextSymbol();
        if (nextSym.equals("}")) // We are done here
        {
            return nodeObj;
        }
        // There should be members, so "push back" this symbol
        mPos = mSymPos;
        //   now: members
        parseMembers(nodeObj);
        // Next symbol should be }
        nextSym = getNextSymbol();
        if (!nextSym.equals("}"))
        {
            throw new ParseErrorEx(mJsonStr, mSymPos + 1, "'}' expected!");
        }
        return nodeObj;
    } // End of parseJsonObj()

    // members  : pair | pair , members
    private void parseMembers(NodeObj nodeObj) throws ParseErrorEx
    {
        NodeMembers nodeMembers = nodeObj.mNodeMembers;
        NodePair nodePair = parsePair();
        nodeMembers.mPairList.add(nodePair);
        String nextSymbol = getNextSymbol();
        while (nextSymbol.equals(","))
        {
            nodePair = parsePair();
            nodeMembers.mPairList.add(nodePair);
            nextSymbol = getNextSymbol();
        } // End of while
        // Push back:
        mPos = mSymPos;
    } // End of parseMembers()

    // pair     : string : value
    private NodePair parsePair() throws ParseErrorEx
    {
        NodePair nodePair = new NodePair();
        // The name is kept as read, with its quotes and escapes.
        NodeString nodeString = parseString();
        String nextSymbol = getNextSymbol();
        if (!nextSymbol.equals(":"))
        {
            throw new ParseErrorEx(mJsonStr, mSymPos + 1, "':' expected!");
        }
        NodeValue nodeValue = parseValue();
        // Save what we have parsed so far to nodePair and return it:
        nodePair.mString = nodeString;
        nodePair.mValue = nodeValue;
        return nodePair;
    } // End of parsePair()

    // string
    private NodeString parseString() throws ParseErrorEx
    {
       // We expect a string here:
       String nextSymbol = getNextSymbol();
       if (nextSymbol.charAt(0) != '"')
       {
           throw new ParseErrorEx(mJsonStr, mSymPos + 1, "'\"' expected!");
       }
       return new NodeString(nextSymbol);
    } // End of parseString()

    // value    : string | number | object | array | true | false | null
    private NodeValue parseValue() throws ParseErrorEx
    {
        NodeValue nodeValue;
        String nextSymbol = getNextSymbol();
        // Strings, numbers and literals arrive as whole symbols. '{' and '[' are single
        // characters, so they are pushed back for the sub-parser to reread.
        if (nextSymbol.charAt(0) == '"')
        {
            nodeValue = new NodeString(nextSymbol);
        } else if (nextSymbol.charAt(0) == '{')
        {
            mPos = mSymPos; // Push back
            nodeValue = parseJsonObj();
        } else if (nextSymbol.charAt(0) == '[')
        {
            // Push back:
            mPos = mSymPos;
            nodeValue = parseArray();
        } else if (Character.isDigit(nextSymbol.charAt(0)) || nextSymbol.charAt(0) == '-') // Number
        {
           nodeValue = new NodeNumber(nextSymbol);
        } else if (nextSymbol.equals("true"))
        {
            // Only exact matches count, so "tru" or "nulls" falls through to the error.
            nodeValue = new NodeTrue();
        } else if (nextSymbol.equals("false"))
        {
            nodeValue = new NodeFalse();
        } else if (nextSymbol.equals("null"))
        {
            nodeValue = new NodeNull();
        } else
        {
            throw new ParseErrorEx(mJsonStr, mSymPos + 1, "Unexpected character!");
        }
        return nodeValue;
    } // End of parseValue()

    private NodeArray parseArray() throws ParseErrorEx
    {
        NodeArray nodeArray = new NodeArray();
        // Push back to the start of the array:
        mPos = mSymPos;
        String nextSymbol = getNextSymbol();
        if (!nextSymbol.equals("["))
        {
            throw new ParseErrorEx(mJsonStr, mSymPos + 1, "'[' expected!");
        }
        nextSymbol = getNextSymbol();
        if (nextSymbol.equals("]")) // Empty array
        {
            return nodeArray;
        } else // It should be: elements ]
        {
            // Push back so parseElements rereads the first value.
            mPos = mSymPos;
            // Fill in elements:
            parseElements(nodeArray.mNodeElements);
        }
        // Next symbol must be ']'
        nextSymbol = getNextSymbol();
        if (!nextSymbol.equals("]"))
        {
            throw new ParseErrorEx(mJsonStr, mSymPos + 1, "']' or ',' expected!");
        }
        return nodeArray;
    } // End of parseArray()

    // elements                 : value | value , elements
    private NodeElements parseElements(NodeElements nodeElements) throws ParseErrorEx
    {
        NodeValue nodeValue = parseValue();
        nodeElements.mValueList.add(nodeValue);
        String nextSymbol = getNextSymbol();
        while (nextSymbol.equals(","))
        {
            nodeValue = parseValue();
            nodeElements.mValueList.add(nodeValue);
            nextSymbol = getNextSymbol();
        } // End of while
        // Push back:
        mPos = mSymPos;
        return nodeElements;
    } // End of parseElements()

    // Gets next symbol and skips spaces
    private String getNextSymbol() throws ParseErrorEx
    {
        String value = "";
        // Skip spaces:
        String nextChar = getCurrCharAndIncr(false);
        // These are the four JSON whitespace characters. Running out of input while skipping
        // throws from getCurrCharAndIncr.
        while (nextChar.equals(" ") || nextChar.equals("\t")
                || nextChar.equals("\n") || nextChar.equals("\r"))
        {
            nextChar = getCurrCharAndIncr(false);
        } // End of while
        // Now save mPos:
        mSymPos = mPos - 1;
        // Do we have a string?
        if (nextChar.equals("\"")) // Yes, string is expected
        {
            value = getString(nextChar);
        } else if (Character.isDigit(nextChar.charAt(0)) || nextChar.equals("-")) // Number
        {
           value = getNumber(nextChar);
        } else if (nextChar.equals("t") || nextChar.equals("f") || nextChar.equals("n")) // true | false | null
        {
           value += nextChar;
           nextChar = getCurrCharAndIncr(false);
           // Reads the letters of true, false and null greedily, then mPos-- un-reads the first
           // other character. For example, "true," yields "true" with mPos back on ','.
           while ("truefalsn".contains("" + nextChar))
           {
                value += nextChar;
                nextChar = getCurrCharAndIncr(false);
            } // End of while
           mPos--;
        } else
        {
            // Any other character, such as { } [ ] , or :, is a symbol of its own.
            value += nextChar;
        } // End of if
        return value;
    } // End of getNextSymbol()

    /**
     * Returns one character, or a backslash plus its escape letter as a two-character string.
     * Because of this, an escaped quote never equals "\"" and does not end a string. back is false
     * at every call here.
     */
    private String getCurrCharAndIncr(boolean back) throws ParseErrorEx
    {
        if (back) mPos--;
        String nextCh = "";
        // Reading past either end throws, so every scanning loop ends in an error at end of input
        // instead of looping.
        if (mPos >= 0 && mPos < mJsonStr.length())
        {
            char currChar = mJsonStr.charAt(mPos++);
            nextCh = String.valueOf(currChar);
            if (currChar == '\\')
            {
                if (mPos >= mJsonStr.length())
                {
                    throw new ParseErrorEx(mJsonStr, mPos, "Unexpected access on JSON string at position '" + mPos + "'!");
                }
                char nextChar = mJsonStr.charAt(mPos++);
                // Only the JSON escape letters are accepted after a backslash.
                if (nextChar == '"' || nextChar == '\\' || nextChar == '/' || nextChar == 'b'
                        || nextChar == 'f' || nextChar == 'n' || nextChar == 'r'
                        || nextChar == 't' || nextChar == 'u')
                {
                    nextCh += nextChar;
                } else
                {
                    throw new ParseErrorEx(mJsonStr, mPos, "Unknown control character detected!");
                }
            } // End of if
        } else
        {
            throw new ParseErrorEx(mJsonStr, mPos, "Unexpected access on JSON string at position '" + mPos + "'!");
        }
        return nextCh;
    } // End of getCurrCharAndIncr()

    // char:        mJsonStr.charAt(mPos - 1)
    private String getString(String initChar) throws ParseErrorEx
    {
        // The result keeps both quotes and all escapes as written: "a\"b" comes back as the same 6
        // characters.
        String value = "";
        String nextChar = initChar;
        if (!initChar.equals("\""))
        {
            throw new ParseErrorEx(mJsonStr, mSymPos + 1, "'\"' expected!");
        }
        while (true)
        {
            value += nextChar;
            nextChar = getCurrCharAndIncr(false);
            if (nextChar.equals("\\u"))
            {
                String hex = getHexNumber();
                // Extend string:
                value += nextChar + hex;
                nextChar = getCurrCharAndIncr(false);
            } // End of if
            if (nextChar.equals("\""))
            {
                value += nextChar;
                break;
            }
        }
        return value;
    } // End of getString()

    // Returns string of 4 hex digits
    private String getHexNumber() throws ParseErrorEx
    {
        String hex = "";
        // Both letter cases are accepted.
        String hexDigits = "0123456789abcdefABCDEF";
        for (int i = 0; i < 4; i++)
        {
            String hexStr = getCurrCharAndIncr(false);
            if (hexDigits.indexOf(hexStr.charAt(0)) < 0)
            {
                throw new ParseErrorEx(mJsonStr, mPos, "'Hex digit expected!");
            } else
            {
                hex += hexStr;
            }
        } // End of for
        return hex;
    } // End of getHexNumber()

    // char:        mJsonStr.charAt(mPos - 1)
    private String getNumber(String initChar) throws ParseErrorEx
    {
        // Follows the JSON number grammar: optional '-', integer part, optional fraction, optional
        // exponent, e.g. "-12.5e+3".
        String value = "";
        String nextChar = initChar;
        if (nextChar.equals("-") || Character.isDigit(nextChar.charAt(0)))
        {
            value += getInt(nextChar);
            nextChar = getCurrCharAndIncr(false); // Get next char
        }
        if (nextChar.equals("."))
        {
            value += getFrac(nextChar);
            nextChar = getCurrCharAndIncr(false); // Get next char
        }
        if (nextChar.equals("E") || nextChar.equals("e"))
        {
            // Exponent with optional sign
            value += getExp(nextChar);
        } else
        {
            // With no exponent, un-read the character that ended the number so the caller sees it.
            mPos--;
        }
        return value;
    } // End of getNumber()

    // char:        mJsonStr.charAt(mPos - 1)
    private String getInt(String initChar) throws ParseErrorEx
    {
        // A lone '-', or '-' followed by a non-digit, fails in getDigits.
        String value = "";
        String nextChar = initChar;
        // Check for "-" ?
        if (nextChar.equals("-"))
        {
            value += nextChar;
            // Get next char:
            nextChar = getCurrCharAndIncr(false);
        }
        // A leading 0 must stand alone: "0" and "0.5" pass, "012" fails.
        if (nextChar.equals("0"))
        {
            value += nextChar;
            // We can't have another digit after 0
            char nextChar2 = getCurrCharAndIncr(false).charAt(0);
            if (Character.isDigit(nextChar2))
            {
                throw new ParseErrorEx(mJsonStr, mPos, "Digit 1 - 9 expected!");
            }
            mPos--; // Revert
            return value;
        }
        // Get digits:
        value += getDigits(nextChar);
        return value;
    } // End of getInt()

    // char:        mJsonStr.charAt(mPos - 1)
    private String getDigits(String initChar)throws ParseErrorEx
    {
        // At least one digit is required. The loop reads one past the last digit, and mPos-- steps
        // back onto that character.
        String value = "";
        String nextChar = initChar;
        char ch = nextChar.charAt(0);
        if (!Character.isDigit(ch))
        {
            throw new ParseErrorEx(mJsonStr, mPos, "Digit expected!");
        }
        while (Character.isDigit(ch))
        {
            value += nextChar;
            nextChar = getCurrCharAndIncr(false);
            ch = nextChar.charAt(0);
        } // End of while
        mPos--; // Revert
        return value;
    } // End of getDigits()

    // char:        mJsonStr.charAt(mPos - 1)
    private String getFrac(String initChar) throws ParseErrorEx
    {
        // A '.' must be followed by at least one digit, so "1." fails.
        String value = "";
        String nextChar = initChar;
        if (!nextChar.equals("."))
        {
            throw new ParseErrorEx(mJsonStr, mPos, "'.' expected!");
        }
        // Add '.'
        value += nextChar;
        // Get next char:
        nextChar = getCurrCharAndIncr(false);
        // A digit expected
        if (!Character.isDigit(nextChar.charAt(0)))
        {
            throw new ParseErrorEx(mJsonStr, mPos, "Digit 0-9 expected!");
        }
        // Get digits:
        value += getDigits(nextChar);
        return value;
    } // End of getFrac()

    // char:        mJsonStr.charAt(mPos - 1)
    private String getExp(String initChar) throws ParseErrorEx
    {
        // Exponent digits are required, so "1e" and "1e+" fail in getDigits.
        String value = "";
        String nextChar = initChar;
        // Get e or E
        value += getEe(nextChar);
        // Get current char:
        nextChar = getCurrCharAndIncr(false);
        // Get digits:
        value += getDigits(nextChar);
        return value;
    } // End of getExp()

    // char:        mJsonStr.charAt(mPos - 1)
    private String getEe(String initChar) throws ParseErrorEx
    {
        String value = "";
        String nextChar = initChar;
        if (!nextChar.equals("E") && !nextChar.equals("e"))
        {
            throw new ParseErrorEx(mJsonStr, mPos, "'e' or 'E' expected!");
        }
        value += nextChar;
        // Get next char:
        nextChar = getCurrCharAndIncr(false);
        // Optional sign: + | - | ""
        if (nextChar.equals("+") || nextChar.equals("-"))
        {
            value += nextChar;
        } else // Back
        {
            // With no sign, un-read the character so getExp reads it as the first digit.
            mPos--;
        }
        return value;
    } // End of getEe()
} // End of JsonParser
