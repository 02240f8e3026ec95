/**
 * Named byte constants for action codes, covering 0 to 14 except 8; each is implicitly public
 * static final.
 */
public interface ActionCodes {
   byte keyCase = 0;
   byte keyChar = 1;
   byte keyIf = 2;
   byte keyTry = 3;
   byte keyNew = 5;
   byte keyA = 6;
   byte keyInt = 11;
   byte keyFor = 12;
   byte keyLong = 13;
   byte keyGoto = 14;
   byte keyNull = 4;
   byte keyElse = 7;
   byte keyByte = 9;
   byte keyDo = 10;
}
