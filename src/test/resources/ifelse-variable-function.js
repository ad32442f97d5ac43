
function greet(who) {
	/*-arg who: { "type": "STRING",  "widget": "text",  "value": ""} -*/




	/*! block id=1000 !*/
	who
	/*! block id=1001,1002 !*/
	who = "hello";
	/*!!
 	<block id="1000" type="who_String_variable" x="100" y="20" w="175" color="#404040" SET="" />
	<block id="1001" type="who_String_variable" x="250" y="150" w="175" color="#404040" SET="ID:1002" />
	<block id="1002" type="text" x="20" y="150" w="175" VALUE="hello" />
	!!*/
}



var msg = "";

/*! block id=1003,1004 !*/
msg = "hi";
/*! block id=1005,1006,1007,1008,1009,1010 !*/
if (msg == "hi")
{
	greet("");
} else {
	msg = "bye";
}
/*!!
 <block id="1003" type="msg_String_variable" x="250" y="20" w="175" color="#cc3333" SET="ID:1004"  next="ID:1005" />
<block id="1004" type="text" x="20" y="20" w="175" VALUE="hi" />
<block id="1005" type="ifelse" x="250" y="130" w="175" CONDITION="ID:1006" STATEMENT="ID:1008" ELSE="ID:1009" />
<block id="1006" type="compare" x="20" y="130" w="175" A="ID:1007" OPERATION="equals" B="hi" />
<block id="1007" type="msg_String_variable" x="20" y="260" w="175" color="#cc3333" SET="" />
<block id="1008" type="function_greet" x="480" y="130" w="175" ARG_who="" />
<block id="1009" type="msg_String_variable" x="480" y="260" w="175" color="#cc3333" SET="ID:1010" />
<block id="1010" type="text" x="700" y="260" w="175" VALUE="bye" />
!!*/
/*!!<checksum>fb96d64843c09b9981e1b1100af31e95</checksum>!!*/